/*
 * Tells the leanback list how to diff SelectorInput items: items match by valueIndex, contents
 * compare with equals, and the payload is a Bundle holding only the new valueIndex under
 * "stringMemberOne" when it changed.
 */
package app.widget.editor

import android.os.Bundle
import app.datastore.SelectorInput
import androidx.leanback.widget.DiffCallback

class DateItemDiffCallback : DiffCallback<SelectorInput>() {
    override fun areItemsTheSame(oldItem: SelectorInput, newItem: SelectorInput): Boolean {
        return oldItem.valueIndex == newItem.valueIndex
    }

    override fun areContentsTheSame(oldItem: SelectorInput, newItem: SelectorInput): Boolean {
        return oldItem == newItem
    }

    override fun getChangePayload(oldItem: SelectorInput, newItem: SelectorInput): Any? {
        val bundle = Bundle()

        if (oldItem.valueIndex != newItem.valueIndex) {
            bundle.putInt("stringMemberOne", newItem.valueIndex)
        }

        // An empty Bundle becomes null, so no payload is sent when valueIndex is equal.
        return if (bundle.size() != 0) bundle else null
    }
}
