package launcher

import android.os.Bundle
import androidx.lifecycle.DefaultLifecycleObserver

/**
 * Opens the picker or the preview for one image input of the editor; it registers its result
 * launchers when the input fragment is created and runs when the input row hands it a bundle.
 */
interface ImageInputLauncher<T> : DefaultLifecycleObserver {
    fun onBundleReceived(bundle: Bundle)
}
