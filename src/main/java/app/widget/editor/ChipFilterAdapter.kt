/*
 * Shows one checkable chip for each distinct cell size found in widgetList, in a fixed size order,
 * and reports taps through actionHandler with the tapped size key. The chips follow
 * selectedPosition: onBindViewHolder checks the chip whose layout position matches it, and
 * scrollToWidget moves it to the size of a given widget and rebinds the old and new chips. A tap
 * calls the handler only for a chip other than the selected one, and the selection itself changes
 * only through scrollToWidget.
 */
package app.widget.editor

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.datastore.R
import app.datastore.WidgetCard
import com.garberex.appcompat.chip.COUIChip

class ChipFilterAdapter(
    private val widgetList: List<WidgetCard>,
    private val actionHandler: (String) -> Unit
) : RecyclerView.Adapter<ChipFilterAdapter.ChipViewHolder>() {

    private val sizeKeys = "w2_h2|w4_h1|w4_h2|w4_h4".split("|")

    /**
     * Sizes are deduplicated, then ordered by their place in sizeKeys; a size not in that list has
     * index -1, so it sorts ahead of all listed sizes.
     */
    private val keys = widgetList.map { it.cellSize }.toSet().sortedWith { o1, o2 ->
        sizeKeys.indexOf(o1) - sizeKeys.indexOf(o2)
    }

    /**
     * Each label takes the characters at index 1 and 4 of the key, so "w4_h2" gives '4', 'x', '2'
     * joined by spaces as "4 x 2"; a key shorter than five characters would throw.
     */
    private val labels = keys.map { key ->
        charArrayOf(key[1], 'x', key[4]).joinToString(" ")
    }

    private var selectedPosition = 0
    private var previousPosition = -1

    class ChipViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val chip: COUIChip = view.findViewById(R.id.chip)!!
    }

    override fun onBindViewHolder(holder: ChipViewHolder, position: Int) {
        val key = keys[position]
        holder.chip.text = labels[position]
        holder.chip.isChecked = holder.layoutPosition == selectedPosition
        holder.chip.setOnClickListener { view ->
            onChipClick(holder, position, this@ChipFilterAdapter, key, view)
        }
    }

    private fun onChipClick(holder: ChipViewHolder, position: Int, adapter: ChipFilterAdapter, key: String, view: View) {
        // Re-checks a chip that the tap has just unchecked, so clicking never leaves a chip
        // unchecked.
        if (!holder.chip.isChecked) {
            holder.chip.isChecked = true
        }
        if (position != adapter.selectedPosition) {
            adapter.actionHandler(key)
        }
    }

    override fun getItemCount(): Int  = keys.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChipViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.f_bottom_chip, parent, false)
        return ChipViewHolder(view)
    }


    fun scrollToWidget(recyclerView: RecyclerView,position: Int ) {
        val widget = widgetList.getOrNull(position)
        val targetSize = widget?.cellSize
        val newPos = keys.indexOfFirst { it == targetSize }
        if (newPos != selectedPosition) {
            recyclerView.scrollToPosition(newPos)
            val holder = recyclerView.findViewHolderForAdapterPosition(newPos) as? ChipViewHolder
            // If the holder is not laid out right after scrolling, its chip is checked when it is bound.
            holder?.chip?.isChecked = true
            if (newPos >= 0) {
                previousPosition = selectedPosition
                selectedPosition = newPos

                notifyItemChanged(previousPosition)
                notifyItemChanged(selectedPosition)
            }
        }
    }
}
