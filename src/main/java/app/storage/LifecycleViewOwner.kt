/*
 * Gives a caller a standalone lifecycle and view-model store to drive by hand. dispatchState moves
 * the registry to a target state and clearViewModelStore empties the store. Each runs at once on
 * the main thread or is posted there otherwise. setObserver keeps at most one observer registered
 * at a time.
 */
package app.storage

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

class LifecycleViewOwner : ViewModelStoreOwner, LifecycleOwner {

    private val registry = LifecycleRegistry(this)
    private val store = ViewModelStore()

    override val lifecycle: Lifecycle get() = registry
    override val viewModelStore: ViewModelStore get() = store

    private var observer: LifecycleObserver? = null

    fun setObserver(newObserver: LifecycleObserver?) {
        // Removing the previous observer first keeps a single observer attached, and passing null
        // just detaches it.
        observer?.let { registry.removeObserver(it) }
        observer = newObserver
        newObserver?.let { registry.addObserver(it) }
    }

    private val mainHandler = Handler(Looper.getMainLooper())


    fun dispatchState(targetState: Lifecycle.State) {

        fun transfer() {
            // The registry cannot go from INITIALIZED straight to DESTROYED, so pass through RESUMED first
            if(registry.currentState == Lifecycle.State.INITIALIZED && targetState == Lifecycle.State.DESTROYED)
                registry.currentState = Lifecycle.State.RESUMED

            registry.currentState = targetState
        }

        // Calls from other threads are posted, so the state change happens later and the caller
        // does not wait for it.
        if (Looper.myLooper() == Looper.getMainLooper()) transfer()
        else mainHandler.post {transfer()}
    }

    fun clearViewModelStore() {
        if (Looper.myLooper() == Looper.getMainLooper()) store.clear()
        else mainHandler.post { store.clear() }
    }
}
