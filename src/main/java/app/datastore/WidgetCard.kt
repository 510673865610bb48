/*
 * Plain record for a widget card, with an optional id and an editable flag that defaults to false.
 */
package app.datastore

data class WidgetCard(
    val id: String = "",
    val title: String,
    val description: String,
    val script: String,
    val preview: String,
    val cellSize: String,
    val isEditable: Boolean = false,
) {
    companion object {
        private val EMPTY = WidgetCard("","","","","","")
    }
}
