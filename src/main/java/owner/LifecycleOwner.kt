package owner

import android.app.Application
import app.bundle.BundleInfo
import app.storage.LifecycleViewOwner

/**
 * A wallpaper type's owner, created by ColorfulLifecycleManager from META-INF/services.
 */
interface LifecycleOwner {
    val viewOwner: LifecycleViewOwner

    fun onInit(application: Application)

    fun restore(application: Application, bundleInfo: BundleInfo)

    fun getValue(index: Int): String
}
