package app.widget.editor

/**
 * The selection state of the date and time pickers of a DATE input: the input's select value tells
 * which picker is open (1 the date, 2 the time, 0 none), and a picker's chip shows checked while
 * its bit is set.
 */
class PickerDialog {
    private var selectMask = 0
    private var selectedIndex = 0
    private var columnCount = 2

    fun setSelectMask(mask: Int) {
        selectMask = mask
    }

    fun isChecked(index: Int): Boolean = selectMask and index != 0

    fun setSelectedIndex(index: Int) {
        selectedIndex = index
        selectMask = index
    }

    fun setColumnCount(count: Int) {
        columnCount = count
    }
}
