/*
 * Binds a private, editable copy of nullable string-pair entries to GoodsImageChildViewHolder
 * rows, each built with the shared loader, size and callback, and passes the selected index so
 * each row can mark itself. Selection changes reach attached rows directly through updateOverlay,
 * using the RecyclerView saved on attach, and trigger a full rebind only when animation is
 * requested. moveItem reorders entries in place, while moveItem and excludeItem both hand back
 * copies, which callers can pass back through replaceItems.
 */
package app.widget.editor

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.RecyclerView
import app.datastore.R
import java.util.Collections

class EditableWidgetAdapter(
    private val context: Context,
    private val lifecycleScope: LifecycleCoroutineScope,
    private val filePath: String,
    private val widgetZipEntryName: String,
    private val imageLoader: ImageLoader<String>,
    private val widthPx: Int,
    private val heightPx: Int,
    private val actionCallback: WidgetImageAdapter.ImageAction,
    data: MutableList<Pair<String, String>?>,
) : RecyclerView.Adapter<GoodsImageChildViewHolder>() {
    private val items: MutableList<Pair<String, String>?> = if(data.isEmpty()){
       mutableListOf()
    }else{
        mutableListOf<Pair<String, String>?>().also {
            it.addAll(data)
        }
    }

    private lateinit var recyclerView: RecyclerView
    var selectedIndex: Int = 0
        private set

    fun replaceItems(data: MutableList<Pair<String, String>?>) {
        // The identity check matters: clearing the stored list and then adding from that same
        // instance would leave it empty.
        if (items !== data) {
            items.clear()
            items.addAll(data)
        }
        notifyDataSetChanged()
    }
    /**
     * Must run after the adapter is attached, because updateVisibleItems reads the lateinit
     * recyclerView. Only rows that are laid out are updated, and off-screen rows get the new index
     * when they are bound.
     */
    fun setSelectedIndex(newIndex: Int, enableAnimation: Boolean, showButton: Boolean) {
        this.selectedIndex = newIndex
        updateVisibleItems(newIndex, showButton)
        if (enableAnimation) {
            notifyDataSetChanged()
        }
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GoodsImageChildViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_editable_image, parent, false)
        return GoodsImageChildViewHolder(context, view, lifecycleScope, filePath , widgetZipEntryName,  imageLoader, widthPx, heightPx,actionCallback)
    }

    override fun onBindViewHolder(holder: GoodsImageChildViewHolder, position: Int) {
        holder.bind(items[position], position, selectedIndex)
    }

    override fun getItemCount(): Int = items.size
    fun moveItem(fromPosition: Int, toPosition: Int): MutableList<Pair<String, String>?> {
        if (fromPosition in items.indices && toPosition in items.indices) {
            when {
                // Moves by adjacent swaps, with one move notice for each swap. Moving from 1 to 3
                // swaps 1 with 2, then 2 with 3, so the item lands at 3 and the two items it
                // passed shift back by one.
                fromPosition < toPosition -> (fromPosition until toPosition).forEach { i ->
                    Collections.swap(items, i, i + 1)
                    notifyItemMoved(i, i + 1)
                }
                fromPosition > toPosition -> (fromPosition downTo toPosition + 1).forEach { i ->
                    Collections.swap(items, i, i - 1)
                    notifyItemMoved(i, i - 1)
                }
            }
        }
        // Positions outside the list change nothing, and a copy is returned either way.
        return items.toMutableList()
    }
    fun excludeItem(target: Pair<String, String>): MutableList<Pair<String, String>?> {
        // Works on a copy and changes only the first equal entry, so the adapter's own items stay
        // as they were.
        val filteredItems = items.toMutableList<Pair<String, String>?>()
        val targetIndex = filteredItems.indexOf(target)
        if (targetIndex != -1) {
            // 置为 null 而非移除，列表长度不变
            filteredItems[targetIndex] = null
        }
        return filteredItems
    }
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }


    private fun updateVisibleItems(newIndex: Int, showButton: Boolean) {
        for (i in 0 until recyclerView.childCount) {
            recyclerView.getChildAt(i)?.let {
                (recyclerView.getChildViewHolder(it) as? GoodsImageChildViewHolder)?.updateOverlay(newIndex,showButton)
            }
        }
    }
}
