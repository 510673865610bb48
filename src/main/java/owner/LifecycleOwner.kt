package owner

import android.app.Application
import app.bundle.BundleInfo
import app.storage.LifecycleViewOwner

/**
 * A wallpaper part whose ViewModels follow the lifecycle that ColorfulLifecycleManager dispatches.
 * Implementations are listed in META-INF/services/owner.LifecycleOwner and carry a
 * LifecycleOwnerType or MultiTypeLifecycle annotation naming their type.
 */
interface LifecycleOwner {
    val viewOwner: LifecycleViewOwner

    fun onInit(application: Application)

    fun restore(application: Application, bundleInfo: BundleInfo)

    /**
     * A value the owner keeps for its caller; an owner that keeps none returns "".
     */
    fun getValue(index: Int): String = ""
}
