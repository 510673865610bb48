/*
 * Compares image inputs for a leanback adapter by their value lists, and builds a change payload
 * that carries the new list when those lists differ.
 */
package app.widget.editor

import android.os.Bundle
import app.datastore.ImageInput
import androidx.leanback.widget.DiffCallback

class ImageDiffCallback: DiffCallback<ImageInput>() {

    override fun areItemsTheSame(oldItem: ImageInput, newItem: ImageInput): Boolean {
        return oldItem.values == newItem.values
    }

    override fun areContentsTheSame(
        oldItem: ImageInput,
        newItem: ImageInput
    ): Boolean {
        // Contents are always reported equal, so any difference rests entirely on areItemsTheSame.
        return true
    }

    override fun getChangePayload(
        oldItem: ImageInput,
        newItem: ImageInput
    ): Any? {
        return Bundle().apply {
            if (!areItemsTheSame(oldItem, newItem))
                putStringArrayList(
                    "img_stringMemberOne",
                    ArrayList(newItem.values)
                )
        }.let { if (it.size() == 0) null else it }
    }
}
