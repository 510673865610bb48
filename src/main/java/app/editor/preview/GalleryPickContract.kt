/*
 * Contract for picking several images or videos. When the gallery package named in createIntent is
 * installed, it builds a GET_CONTENT intent aimed at that package. Otherwise it falls back to the
 * photo picker intent of PickMultipleVisualMedia. The result parsing is inherited unchanged, so
 * both paths return results through the superclass.
 */
package app.editor.preview

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts.PickMultipleVisualMedia
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.ImageAndVideo
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.ImageOnly
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.SingleMimeType
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.VisualMediaType
import com.heytap.widgetengine.util.WeLog

class GalleryPickContract(private val maxCount: Int) : PickMultipleVisualMedia(maxCount) {

    private fun mimeTypeOf(type: VisualMediaType) = when (type) {
        is ImageOnly -> "image/*"
        is ImageAndVideo -> null
        is SingleMimeType -> type.mimeType
        else -> throw NoWhenBranchMatchedException()
    }

    /**
     * API 33 and later need the PackageInfoFlags overload; older releases take the int flag. A
     * missing package throws NameNotFoundException, which is logged here and yields false.
     */
    private fun isPackageInstalled(context: Context, packageName: String): Boolean {
        var isExist = false
        try {
            var packageInfo: PackageInfo? = null
            isExist = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0L)) != null
            } else {
                packageInfo = context.packageManager.getPackageInfo(packageName, 0)
                packageInfo != null
            }
        } catch (e: Exception) {
            WeLog.warn("PrimaryFragment", " packageName = $packageName isPackageExist catch e = ${e.message}")
        }
        return isExist
    }

    override fun createIntent(context: Context, input: PickVisualMediaRequest): Intent {
        if (isPackageInstalled(context, "com.coloros.gallery3d")) {
            return Intent(Intent.ACTION_GET_CONTENT)
                .apply {
                    type = mimeTypeOf(input.mediaType)
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    // The limit goes to the target app under a custom key; on the fallback path it
                    // reaches the picker through the superclass constructor.
                    putExtra("max-count-limit", maxCount)
                    setPackage("com.coloros.gallery3d") // 指定图库
                }
        } else {
            // Without that gallery, the inherited picker intent honours the same maxCount.
            return super.createIntent(context, input)
        }
    }
}
