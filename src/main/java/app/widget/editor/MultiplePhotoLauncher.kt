/*
 * Writes picked bitmaps to new JPEG files on the IO dispatcher, then passes their paths, the
 * position and the accompanying strings to callback. A null bitmap list ends the call without any
 * effect, while an empty one yields empty lists. Any exception during saving is logged, reported
 * to statistics and shown as a failure toast. Otherwise a success toast is shown. Either toast
 * appears only while the fragment still has a view.
 */
package app.widget.editor

import android.graphics.Bitmap
import androidx.fragment.app.Fragment
import app.datastore.ResString
import com.heytap.widgetengine.util.ResFileUtil
import com.heytap.widgetengine.util.ToastUtil
import com.heytap.widgetengine.util.WeLog
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import statistics.StatisticsUtils

suspend fun onActionCompleted(
    fragment: Fragment,
    position: Int,
    images: Pair<List<Bitmap?>?, List<String>?>,
    callback: (List<String>, Int, List<String>) -> Unit
) {
    val (result: List<Bitmap?>?, strings: List<String>?) = images
    // Returning here shows no toast, unlike the empty-list case below.
    if (result == null) return
    withContext(Dispatchers.IO) {
        runCatching {
            // result is non-null here, so this only catches an empty list, and that path still
            // counts as success.
            if (result.isNullOrEmpty()) {
                callback(emptyList(), position, emptyList())
                return@runCatching
            }

            val bitmaps = ArrayList<String>(result.size)
            result.forEach { finalBitmap ->
                val file : File? =
                    if (finalBitmap == null) null
                    else {
                        // The returned file is used as a directory: mkdirs creates it, and each
                        // image gets a random UUID name inside it.
                        val file: File = ResFileUtil.getTempImageFile(fragment.requireContext())
                        file.mkdirs()
                        WeLog.debug(
                            "MultiplePhotoLauncher",
                            "finalBitmap.width = ${finalBitmap.width}, finalBitmap.height = ${finalBitmap.height}"
                        )
                        val imgFile = File(file, UUID.randomUUID().toString())
                        imgFile.createNewFile()
                        imgFile.outputStream()
                            .use { it.let { finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) } }
                        imgFile
                    }
                // A null bitmap keeps its slot as an empty path, so the paths stay index-aligned
                // with result.
                bitmaps.add(file?.path ?: "")
            }

            // Without strings the files are still written, but callback is never invoked.
            if (strings != null) {
                callback(
                    bitmaps,
                    position,
                    strings
                )
            }
        }
    }.onFailure {
        WeLog.error("MultiplePhotoLauncher", "updateImgsById failure throwable = ${it.message}" )
        StatisticsUtils.sendWarningEventWithUri(
            null,
            "MultiplePhotoLauncher",
            "photo",
            "img",
            it.message
        )
        // Checking view avoids showing a toast once the fragment's view is gone.
        if (fragment.view != null) {
            ToastUtil.showToast(
                fragment.requireContext(), fragment.getString(ResString.image_save_failed)
            )
        }
    }.onSuccess {
        if (fragment.view != null) {
            ToastUtil.showToast(
                fragment.requireContext(), fragment.getString(ResString.image_save_success)
            )
        }
    }
}
