/*
 * Diffs TextInput items by value: items with equal values count as the same item, and their
 * contents always count as equal. The payload is a Bundle holding the new value under KEY_TYPE
 * when the values differ, and null when they match.
 */
package app.widget.editor

import androidx.leanback.widget.DiffCallback
import android.os.Bundle
import app.datastore.TextInput

class WidgetDiffCallback : DiffCallback<TextInput>() {
   companion object {
      private const val KEY_TYPE = "stringMemberOne"
   }
   override fun areItemsTheSame(oldItem: TextInput, newItem: TextInput): Boolean = oldItem.value == newItem.value
   override fun areContentsTheSame(oldItem: TextInput, newItem: TextInput): Boolean = true
   override fun getChangePayload(oldItem: TextInput, newItem: TextInput): Any? {
      val payload = Bundle()
      if (oldItem.value != newItem.value) {
         payload.putString(KEY_TYPE, newItem.value.toString())
      }
      return if (payload.size() == 0) {
         null
      } else {
         payload
      }
   }
}
