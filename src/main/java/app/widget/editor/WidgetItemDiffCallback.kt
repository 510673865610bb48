/*
 * Diff rules for GoodsImageInput lists: items match by value, contents always count as equal, and
 * an unmatched pair yields the new item as its payload.
 */
package app.widget.editor

import androidx.leanback.widget.DiffCallback
import app.datastore.GoodsImageInput

class WidgetItemDiffCallback : DiffCallback<GoodsImageInput>() {
    override fun areItemsTheSame(
        oldItem: GoodsImageInput,
        newItem: GoodsImageInput
    ): Boolean {
        return oldItem.value == newItem.value
    }

    override fun areContentsTheSame(
        oldItem: GoodsImageInput,
        newItem: GoodsImageInput
    ): Boolean {
        // Always true, so items matched by value never count as changed in content.
        return true
    }

    override fun getChangePayload(oldItem: GoodsImageInput, newItem: GoodsImageInput): Any? {
        val itemsTheSame = areItemsTheSame(oldItem, newItem)
        return if (itemsTheSame) null else newItem
    }
}
