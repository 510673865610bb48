/*
 * Extends the multiple visual media picker so that, when a particular gallery package is
 * installed, the pick goes to that app. It does so through an ACTION_GET_CONTENT intent that
 * carries the mime type, a multiple-selection flag and maxCount under a custom extra. Otherwise
 * createIntent falls back to the superclass's picker intent.
 */
package app.widget.editor

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import com.heytap.widgetengine.util.WeLog

class GalleryPickContract(private val maxCount: Int) : ActivityResultContracts.PickMultipleVisualMedia(maxCount) {
    override fun createIntent( context: Context,  input: PickVisualMediaRequest): Intent =
        if (isPackageInstalled( context = context,"com.coloros.gallery3d")) {
            Intent(Intent.ACTION_GET_CONTENT).apply {
                type = getMimeType(input.mediaType)
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                putExtra("max-count-limit", maxCount)
                setPackage("com.coloros.gallery3d")
            }
        } else {
            super.createIntent( context, input)
        }

    private fun getMimeType(mediaType: ActivityResultContracts.PickVisualMedia.VisualMediaType): String? = when (mediaType) {
        is ActivityResultContracts.PickVisualMedia.ImageOnly -> "image/*"
        is ActivityResultContracts.PickVisualMedia.SingleMimeType -> mediaType.mimeType
        is ActivityResultContracts.PickVisualMedia.ImageAndVideo -> null
        else -> throw NoWhenBranchMatchedException()
    }

    /**
     * Uses the flags overload on API 33 and later. A failed lookup, such as for a package that is
     * not installed, is logged and read as false.
     */
    private fun isPackageInstalled( context: Context, packageName: String): Boolean = try {
        val packageInfo = if (Build.VERSION.SDK_INT >= 33) context.packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0L)) else context.packageManager.getPackageInfo(
            packageName, 0
        )
        packageInfo != null
    } catch (exception: Exception) {
        WeLog.warn( "MultiplePhotoLauncher", " packageName = $packageName isPackageExist catch e = ${exception.message}"
        )
        false
    }

}
