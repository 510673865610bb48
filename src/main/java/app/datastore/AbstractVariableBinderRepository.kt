/*
 * Keeps one shared query state for several widget binders that read the same content source. Each
 * init call stores the caller's callback by id, then either skips or starts a query. The first
 * accepted init registers a content observer on getUri(), and each later change notification calls
 * startQuery again. The subclass must call onQueryDone when a query finishes, because the skip
 * checks in init depend on the times it stamps.
 */
package app.datastore

import app.widget.BinderCallback
import app.widget.ContentProviderBinder2
import app.widget.VariableBinder
import android.content.ContentResolver
import android.net.Uri
import android.os.SystemClock
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import com.heytap.colorfulengine.ColorfulApplication
import com.heytap.widgetengine.ScreenElementRoot
import com.heytap.widgetengine.util.WeLog
import org.w3c.dom.Element
import java.util.concurrent.ConcurrentHashMap

abstract class AbstractVariableBinderRepository protected constructor(dataStore: DataStore<Preferences>) :
    BaseDataRepository(dataStore),
    VariableBinder {
    /**
     * Callbacks keyed by binder id; a repeated id replaces the earlier callback.
     */
    private var binders: ConcurrentHashMap<Int, BinderCallback> = ConcurrentHashMap()
    private val contentResolver: ContentResolver by lazy { ColorfulApplication.getAppContext().contentResolver }
    /**
     * Counts accepted init calls. It is reset to 0 when observer registration fails, so the next
     * accepted init tries to register again.
     */
    private var initTimes: Int = 0
    private var  queried: Boolean = false
    private var lastQueryTime: Long = 0
    private var  lastUpdateTime: Long = 0

    abstract fun getSourceKey(): String?

    private fun putBinder(id: Int, binderCallback: BinderCallback) {
        binders.put(id, binderCallback)
    }

    private fun registerObserver() {
        val uri = getUri()
        try {
            WeLog.debug(getTag(), "registerContentObserver $uri")
            val contentResolver = this.contentResolver
            contentResolver.registerContentObserver(Uri.parse(uri), true, object : android.database.ContentObserver(null) {
                override fun onChange(selfChange: Boolean) = startQuery()
            })

        } catch (exc: Exception) {
            this.initTimes = 0
            WeLog.warn(getTag(), "registerContentObserver $uri e:$exc")
        }
    }

    abstract fun getTag(): String?

    abstract fun getUri(): String?

    override fun init(id: Int, name: String, binderCallback: BinderCallback): Boolean {
        // The callback is stored before either skip check, so a binder whose init returns false is
        // still kept in binders.
        var message: String?
        var tag: String?
        putBinder(id, binderCallback)
        // Skip when the last query completed less than 30 minutes ago
        if ((this.initTimes > 0 && this.lastQueryTime > 0) && SystemClock.elapsedRealtime() - this.lastQueryTime < 1800000) {
            // Example: a query finished at elapsed 1,000,000 ms and init arrives at 2,000,000 ms.
            // The gap of 1,000,000 is under 1,800,000, so init returns false. The check also needs
            // initTimes above 0, so after a failed registration a new query is always started.
            tag = getTag()
            message = ""
            message += id
            message += " VariableBinderManager init: "
            message += name
            message += " init ignore, query complete time less than"
            WeLog.debug(tag, message)
            return false
        }
        // The first query has been started but has not completed yet
        if (lastQueryTime == 0.toLong() && this.queried) {
            tag = getTag()
            message = ""
            message += id
            message += " VariableBinderManager init: "
            message += name
            message += " init ignore, already in first querying"
            WeLog.debug(tag, message)
            return false
        }
        // Marks the first query as started; while lastQueryTime is still 0, this makes later inits
        // return false until onQueryDone runs.
        this.queried = true
        val initTimes = this.initTimes + 1
        this.initTimes = initTimes
        // Only the first accepted init, or the first one after a failed registration, registers
        // the observer.
        if (initTimes == 1) {
            registerObserver()
        }
        tag = getTag()
        message = ""
        message += id
        message += " VariableBinderManager init: "
        message += name
        message += " startQuery initTimes "
        message += this.initTimes
        WeLog.debug(tag, message)
        startQuery()
        return true
    }

    /**
     * Builds one column variable, bound to the script root's data store, for each Variable element
     * below the given element. It returns an empty list when there are none, and null when either
     * argument is null.
     */
    fun parseVariables(scriptRoot: ScreenElementRoot?, variables: Element?): ArrayList<ContentProviderBinder2.ColumnVariable?>? {
        var variableStr = "Variable"
        if (scriptRoot == null || variables == null) {
            return null
        }
        val variableNodes = variables.getElementsByTagName(variableStr)
        if (variableNodes != null) {
            val columns = ArrayList<ContentProviderBinder2.ColumnVariable?>()
            var i = 0
            while (i < variableNodes.length) {
                val column = ContentProviderBinder2.ColumnVariable(
                    variableNodes.item(i) as Element,
                    scriptRoot.dataStore
                )
                columns.add(column)
                i++
            }
            return columns
        }
        return null
    }

    fun matchVariable(
        name: String?,
        variables: ArrayList<ContentProviderBinder2.ColumnVariable?>?
    ): String? {
        if (variables == null) {
            return null
        }
        // Variables are tried in list order and the first non-null match wins; matchName gets true
        // and this repository's source key.
        for (variable in variables) {
            var value = variable!!.matchName(name, true, getSourceKey())
            if (value != null) {
                return value
            }
        }
        return null
    }

    /**
     * Called by the subclass when its query completes. lastQueryTime is stamped on failures too;
     * only status 200 (new data) stamps lastUpdateTime.
     */
    protected fun onQueryDone(status: Int) {
        this.lastQueryTime = SystemClock.elapsedRealtime()
        if (status == 200) {
            this.lastUpdateTime = this.lastQueryTime
        }
    }

    fun hasLastUpdate(): Boolean {
        return this.lastUpdateTime > 0
    }

    fun removeBinder(id: Int) {
        binders.remove(id)
    }
}
