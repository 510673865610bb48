/*
 * Diffs ListRow items so that every old row counts as the same item as a new row, and matched rows
 * are always reported as changed.
 */
package app.widget.editor

import androidx.leanback.widget.DiffCallback
import androidx.leanback.widget.ListRow

class ItemDiffCallback : DiffCallback<ListRow>() {
    override fun areItemsTheSame(oldItem: ListRow, newItem: ListRow): Boolean = true

    override fun areContentsTheSame(oldItem: ListRow, newItem: ListRow): Boolean = false

    override fun getChangePayload(oldItem: ListRow, newItem: ListRow): Any? {
        // The payload is left to the base class.
        return super.getChangePayload(oldItem, newItem)
    }
}
