/*
 * Opens a picker for images, videos or one MIME type and returns the single chosen URI.
 * createIntent uses the photo picker action on API 33 and above and a get-content intent below
 * that, typed by getMimeType in both cases. parseResult returns the data URI only on RESULT_OK.
 * isPhotoPickerAvailable is not consulted by createIntent.
 */
package contract

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.ext.SdkExtensions
import android.provider.MediaStore
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContract

open class PickVisualMedia : ActivityResultContract<PickVisualMediaRequest, Uri?>() {

    /**
     * The interface is sealed, so the when in getMimeType covers ImageOnly, SingleMimeType and
     * VideoOnly without an else branch.
     */
    sealed interface VisualMediaType

    object ImageOnly : VisualMediaType

    class SingleMimeType(val mimeType: String) : VisualMediaType

    object VideoOnly : VisualMediaType

    override fun createIntent(context: Context, input: PickVisualMediaRequest): Intent {
        return when {
            Build.VERSION.SDK_INT >= 33 -> Intent(MediaStore.ACTION_PICK_IMAGES).apply {
                type = getMimeType(input.mediaType)
            }
            else -> Intent(Intent.ACTION_GET_CONTENT).apply {
                type = getMimeType(input.mediaType)
            }
        }
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Uri? {
        return if (resultCode == Activity.RESULT_OK) intent?.data else null
    }

    companion object {

        @SuppressLint("ClassVerificationFailure", "NewApi")
        fun isPhotoPickerAvailable(): Boolean {
            return when {
                Build.VERSION.SDK_INT >= 33 -> true
                // On API 30 to 32 the picker counts as present only when the R extension version
                // is 2 or higher, for example false at version 1.
                Build.VERSION.SDK_INT >= 30 -> SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R) >= 2
                else -> false
            }
        }

        fun getMimeType(input: VisualMediaType): String? {
            return when (input) {
                is ImageOnly -> "image/*"
                is SingleMimeType -> input.mimeType
                is VideoOnly -> "video/*"
            }
        }
    }
}
