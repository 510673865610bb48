/*
 * Decides how a leanback list diffs DateInput items: two items match only when both value and
 * select are equal, contents are always reported equal, and a changed pair yields a Bundle payload
 * holding the new value and select.
 */
package app.widget.editor

import android.os.Bundle
import app.datastore.DateInput
import androidx.leanback.widget.DiffCallback

class GridDiffCallback : DiffCallback<DateInput>() {
    override fun areItemsTheSame(oldItem: DateInput, newItem: DateInput): Boolean {
        return (oldItem.value == newItem.value) and (oldItem.select == newItem.select)
    }

    override fun areContentsTheSame(oldItem: DateInput, newItem: DateInput): Boolean {
        return true
    }

    override fun getChangePayload(oldItem: DateInput, newItem: DateInput): Any? {
        val bundle = Bundle()
        if (!areItemsTheSame(oldItem, newItem)) {
            bundle.putLong("stringMemberOne", newItem.value)
            bundle.putInt("stringMemberTwo", newItem.select)
        }
        // The bundle is filled only when the items differ, so a matching pair returns null instead
        // of an empty payload.
        return if (bundle.size() == 0) null else bundle
    }

    companion object
}
