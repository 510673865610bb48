/*
 * Builds a request to open several openable documents of a given MIME type and turns the returned
 * intent into a list of picked URIs. createIntent sets EXTRA_ALLOW_MULTIPLE. parseResult hands the
 * intent to the Intent extension, which merges the single data URI with any clip data URIs.
 */
package contract

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContract

open class GetMultipleContents : ActivityResultContract<String, List<Uri>>() {

    override fun createIntent(context: Context, input: String): Intent {
        return Intent(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            .setType(input)
    }

    override fun parseResult(resultCode: Int, intent: Intent?): List<Uri> {
        // The result code is not checked, and a null intent yields an empty list.
        return intent?.parseResult() ?: emptyList()
    }

    companion object {

        /**
         * Collects the intent's data URI and every clip data URI, without duplicates.
         */
        fun Intent.parseResult(): List<Uri> {
            // LinkedHashSet keeps first-seen order and drops a URI seen twice, so data=a with
            // clips [a, b] gives [a, b].
            val result = LinkedHashSet<Uri>()
            data?.let { result.add(it) }
            val clipData = this.clipData
            if (clipData == null && result.isEmpty()) {
                return emptyList()
            } else if (clipData != null) {
                for (i in 0 until clipData.itemCount) {
                    clipData.getItemAt(i).uri?.let {
                        result.add(it)
                    }
                }
            }
            return ArrayList(result)
        }
    }
}
