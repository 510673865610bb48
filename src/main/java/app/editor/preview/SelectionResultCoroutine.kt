/*
 * Ends the selection with the progress bar shown. It copies the chosen URIs and decodes bitmaps
 * for the URIs in the result flow, both on the IO dispatcher. It then returns both to the calling
 * activity with RESULT_OK and finishes that activity.
 */
package app.editor.preview

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.util.ArrayList

suspend fun selectionResultCoroutine(
    progressBar: View,
    fragment: PrimaryFragment,
    uriList: List<Uri>,
    screenWidth: Int
) {
    progressBar.visibility = View.VISIBLE

    val dir = File(PrimaryFragment.getSaveDir(fragment))
    // If the save directory does not exist, nothing is copied and the path list is empty.
    val path = if (!dir.exists()) {
        emptyList()
    } else {
        withContext(Dispatchers.IO) { copyUrisCoroutine(uriList, fragment) }
    }
    val result = withContext(Dispatchers.IO) {
        loadBitmapsCoroutine(
            fragment,
            screenWidth
        )
    }

    fragment.requireActivity().run {
        val resultIntent = Intent()
        val bundle = Bundle().apply {
            // Bitmaps go inside a binder under "listOut", while the paths travel as strings under
            // "uriList".
            putBinder(
                "listOut",
                BitmapListBinder(result)
            )
        }
        resultIntent.apply {
            putExtras(bundle)
            putStringArrayListExtra(
                "uriList",
                ArrayList(path)
            )
        }
        setResult(Activity.RESULT_OK, resultIntent)

        progressBar.visibility = View.GONE
        finish()
    }
}
