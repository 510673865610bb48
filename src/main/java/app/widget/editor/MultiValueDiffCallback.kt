/*
 * Diffs MultiImageInput items by their value list alone. Any two items count as the same slot, and
 * a changed list is sent as a Bundle payload.
 */
package app.widget.editor

import android.os.Bundle
import app.datastore.MultiImageInput
import androidx.leanback.widget.DiffCallback

class MultiValueDiffCallback : DiffCallback<MultiImageInput>() {
    override fun areItemsTheSame(oldItem: MultiImageInput, newItem: MultiImageInput): Boolean {
        return true
    }

    override fun areContentsTheSame(oldItem: MultiImageInput, newItem: MultiImageInput): Boolean {
        return oldItem.value == newItem.value
    }

    override fun getChangePayload(oldItem: MultiImageInput, newItem: MultiImageInput): Any? {
        val bundle = Bundle()
        if (!areContentsTheSame(oldItem, newItem)) {
            // The list is copied into an ArrayList, the type putStringArrayList takes.
            bundle.putStringArrayList("multi_stringMemberOne", ArrayList(newItem.value))
        }
        // Equal value lists leave the Bundle empty, so null is returned and no payload is sent.
        return if (bundle.size() == 0) null else bundle
    }
}
