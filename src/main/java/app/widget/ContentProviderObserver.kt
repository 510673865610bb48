/*
 * Content observer that reruns a ContentProviderBinder2 query whenever a change is reported or
 * refresh is called, including changes it triggers itself.
 */
package app.widget

import android.database.ContentObserver
import app.weather.Refreshable
import com.heytap.widgetengine.util.WeLog
import java.lang.ref.WeakReference

class ContentProviderObserver(binder: ContentProviderBinder2) : ContentObserver(null),
    Refreshable {

    /**
     * The binder is held weakly, so this observer does not keep it alive; once the binder is
     * collected, onChange does nothing.
     */
    private val weakReference:WeakReference<ContentProviderBinder2?> = WeakReference(binder)
    private var hashId = -1

    override fun refresh() {
        onChange(true)
    }

    fun setFlag(flag: Int) {
        this.hashId = flag
    }

    override fun deliverSelfNotifications(): Boolean {
        return true
    }

    override fun onChange(selfChange: Boolean) {
        weakReference.get()?.apply {
            WeLog.debug(
                "ContentProviderBinder",
                "${this@ContentProviderObserver.hashId} ${this.name} contentObserver onChanged ${this.hashId}"
            )
            startQuery()
        }
    }
}
