/*
 * Holds data shared by all widgets, backed by the "widgetCommonData" preferences DataStore:
 * serialized cell sizes, per-widget cache entries and desk-layout listeners. Cache entries are
 * loaded at construction, from the background service first and the store second. After each
 * change, the whole map is serialized and written back to both. The companion keeps one
 * process-wide instance and hands out request ids from a counter kept in the store. A single
 * ContentObserver is registered when the first desk-layout callback arrives and removed when the
 * last one goes; each change it sees is passed to every callback.
 */
package com.heytap.widgetengine

import android.annotation.SuppressLint
import android.database.ContentObserver
import android.provider.Settings
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import app.widget.BinderCallback
import com.heytap.widgetengine.service.WidgetBackgroundService
import com.heytap.widgetengine.util.WeLog
import app.datastore.BaseDataRepository
import app.datastore.CellSize
import app.datastore.DataStoreManager
import app.datastore.RenderContext
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import widget.fullscreen.DefaultVariables

/**
 * 通用数据仓库
 */
open class CommonDataRepository(
    private val engineContext: RenderContext,
    dataStore: DataStore<Preferences> = DataStoreManager.getStore(engineContext.sdkContext, "widgetCommonData"),
    private val mainScope: CoroutineScope = MainScope()
) : BaseDataRepository(dataStore) {
    /**
     * Serialized CellSize strings keyed "<cellSize>_widget_size", checked before the DataStore on
     * reads.
     */
    private val widgetSizes = HashMap<String, String>()
    private val numericValues = HashMap<String, Double>()

    val deviceInfo: DeviceInfoVariables = DeviceInfoVariables(engineContext = engineContext, mainScope = mainScope)

    /**
     * Desk-layout listeners by widget id; whether this map is empty decides whether the shared
     * observer stays registered.
     */
    private val deskCallbacks = ConcurrentHashMap<Int, BinderCallback?>()
    private var deskLayoutChangeObserver: ContentObserver? = null
    /**
     * Per-widget duration/time entries; the whole map is reserialized on every put or effective
     * remove.
     */
    val widgetConfigs = ConcurrentHashMap<Int, CacheSerializer.CacheEntry?>()

    init {
        // Must run at construction: puts serialize the whole map, so writing before loading would
        // replace the stored entries with only the new one.
        loadConfigs()
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: CommonDataRepository? = null

        /**
         * The first check skips locking once an instance exists; the second, inside the lock,
         * stops two threads from both constructing one. context is used only on first creation.
         */
        fun getOrCreateInstance(context: RenderContext): CommonDataRepository {
            if (peekInstance() == null) {
                synchronized(CommonDataRepository::class.java) {
                    if (peekInstance() == null) {
                        setInstance(CommonDataRepository(context))
                    }
                }
            }
            return peekInstance()!!
        }

        fun peekInstance(): CommonDataRepository? {
            return instance
        }

        fun setInstance(repository: CommonDataRepository?) {
            instance = repository
        }

        @Volatile
        private var lastRequestId: Int = 0

        /**
         * Returns the stored counter and persists the next value. Example: stored 7 and
         * lastRequestId 5 gives id 7, stores 8 and sets lastRequestId to 8. A missing key counts
         * as 0.
         */
        fun generateId(ctx: RenderContext): Int {
            var requestId = 0
            try {
                // Without a singleton, a plain repository on the same store name is used, so both
                // paths share one counter.
                val store = (peekInstance() ?: BaseDataRepository(
                    DataStoreManager.getStore(
                        ctx.sdkContext, "widgetCommonData"
                    )
                ))
                var value: Int =
                    store.getDouble("switch_task_requestId")?.toInt() ?: 0

                // Keeps ids from going below what this process already issued, e.g. after a write
                // that timed out.
                if (value < lastRequestId) {
                    value = lastRequestId
                }
                // Post-increment: the id is the current value, and value becomes the next one to
                // store.
                requestId = value++;

                store.putDoubleTimeout("switch_task_requestId", value.toDouble(), 500)
                lastRequestId = value
            } catch (e: Exception) {
                WeLog.error("CommonDataRepository", "generateId error! " + e.message)
                // On any failure the in-memory counter is issued and advanced, so repeated
                // failures still give distinct ids.
                requestId = lastRequestId
                lastRequestId++
            }
            return requestId
        }
    }

    private fun saveConfigs(configs: String) {
        WeLog.debug("CommonDataRepository", "saveConfigs $configs")
        // The service copy is written first. A store failure is only logged, so the two copies can
        // differ, and loadConfigs prefers the service copy.
        WidgetBackgroundService.writeConfigs(engineContext, configs);
        try {
            putStringTimeout("WidgetConfigs", configs, 500);
        } catch (e: Exception) {
            WeLog.warn("CommonDataRepository", "saveConfigs exception:" + e.message)
            e.printStackTrace()
        }
    }

    private fun loadConfigs() {
        // The store is read only when the service returns null; entries are deserialized into the
        // existing map.
        val value = WidgetBackgroundService.readConfigs(engineContext.sdkContext)
            ?: getString("WidgetConfigs");
        CacheSerializer.deserialize(widgetConfigs, value);
    }

    fun putWidgetSize(cellSize: String, widgetSize: CellSize) {
        try {
            val key = "${cellSize}_widget_size"
            val value = widgetSize.serialize()
            widgetSizes.put(key, value)
            // The cache is filled before the store write, so a failed write still leaves the size
            // readable in this process.
            putStringTimeout(key, value, 500)
        } catch (e: Exception) {
            WeLog.error("CommonDataRepository", "putWidgetSize error! " + e.message)
        }
    }

    fun putWidgetConfig(
        widgetId: Int,
        durationMillis: Long,
        timeMillis: Long
    ) {
        // Replaces any earlier entry for the same widget.
        widgetConfigs.put(widgetId, CacheSerializer.CacheEntry(durationMillis, timeMillis));
        val json = CacheSerializer.serialize(widgetConfigs);
        saveConfigs(json);
    }

    open fun processDefaultNames(set: MutableSet<String>): MutableSet<String> {
        // Open for subclasses to add names; the base adds the defaults and returns the same set.
        DefaultVariables.addDefaultNames(set)
        return set
    }

    fun getWidgetSize(cellSize: String): CellSize? {
        try {
            // A value found in the store is not copied into widgetSizes, so each cache miss goes
            // to the store again.
            val widgetSize =
                widgetSizes["${cellSize}_widget_size"] ?: getString("${cellSize}_widget_size")
            if (widgetSize == null) {
                WeLog.warn(
                    "CommonDataRepository",
                    "$cellSize getWidgetSize datastore value null"
                )
                return null
            }

            // Parse failures fall through to the catch block and yield null.
            return CellSize(widgetSize)
        } catch (e: Exception) {
            WeLog.error("CommonDataRepository", cellSize + " getWidgetSize error! " + e.message)
        }
        return null
    }

    fun getCachedWidgetSize(key: String): String? {
        return widgetSizes[key]
    }

    fun getNumericValue(key: String): Double? {
        return numericValues[key]
    }

    fun release() {
    }

    fun removeWidget(widgetId: Int) {
        // Drops the widget's desk listener, but the shared observer is only released by a later
        // registerDeskLayoutChange call with an empty map.
        deskCallbacks.remove(widgetId)
        deviceInfo.unregisterWidget(widgetId)
        // The configs are rewritten only when an entry existed, which avoids redundant writes.
        if (widgetConfigs.remove(widgetId) != null) {
            val json = CacheSerializer.serialize(widgetConfigs)
            saveConfigs(json)
        }
    }

    fun registerWidgetCallback(
        widgetId: Int,
        deviceInfoCallback: BinderCallback?
    ) {
        deviceInfo.registerDeviceBroadcast(widgetId, deviceInfoCallback)
    }

    fun registerWidgetUpdateCallback(
        widgetId: Int,
        timeInfoCallback: BinderCallback?
    ) {
        deviceInfo.registerTimeTickBroadcast(widgetId, timeInfoCallback)
    }

    fun registerTimeTickCallback(
        timeTick: TimeTick,
        timeInfoCallback: BinderCallback?
    ) {
        deviceInfo.registerTimeSecondWatch(timeTick, timeInfoCallback)
    }

    fun registerWidgetHourCallback(widgetId: Int, deviceInfoCallback: BinderCallback?) {
        deviceInfo.registerTimeSetAndHourWatch(widgetId, deviceInfoCallback)
    }

    fun registerDeskLayoutChange(
        engineContext: RenderContext,
        widgetId: Int,
        deviceInfoCallback: BinderCallback?
    ) {
        WeLog.debug("CommonDataRepository", "registerDeskLayoutChange widgetId=$widgetId")

        // A null callback unregisters the widget.
        if (deviceInfoCallback == null) {
            deskCallbacks.remove(widgetId)
        } else if (!deskCallbacks.contains(widgetId)) {
            // ConcurrentHashMap.contains matches values, not keys
            deskCallbacks.put(widgetId, deviceInfoCallback)
        }

        // With no listeners left, the observer is unregistered and cleared, so the next
        // registration creates a fresh one.
        if (deskCallbacks.size < 1) {
            val observer = deskLayoutChangeObserver
            if (observer != null) {
                try {
                    engineContext.appContext.contentResolver.unregisterContentObserver(observer)
                } catch (e: Exception) {
                    WeLog.error(
                        "CommonDataRepository",
                        "unregisterContentObserver deskLayoutChangeObserver error! " + e.message
                    )
                }
            }
            deskLayoutChangeObserver = null
            return
        }

        // One observer serves every widget, so it is only registered once.
        if (deskLayoutChangeObserver != null) {
            return
        }

        try {
            WeLog.debug("CommonDataRepository", "registerDeskLayoutChange")
            // Built with no Handler, so the callback work is moved onto Dispatchers.Default.
            deskLayoutChangeObserver = object : ContentObserver(null) {
                override fun deliverSelfNotifications(): Boolean {
                    return true
                }

                override fun onChange(selfChange: Boolean) {
                    WeLog.debug(
                        "CommonDataRepository",
                        "deskLayoutChangeObserver onChange selfChange = $selfChange "
                    )

                    mainScope.launch(Dispatchers.Default) {
                        try {
                            for (callback in deskCallbacks.values) {
                                // All listeners get the same arguments; an exception from one
                                // skips the rest of that round.
                                callback?.onResult("10", 200, true)
                            }
                        } catch (e: Exception) {
                            WeLog.error(
                                "CommonDataRepository",
                                "onChange deskLayoutChangeObserver error! " + e.message
                            )
                        }
                    }
                }
            }

            // Descendant URIs of the setting also trigger onChange.
            engineContext.appContext.contentResolver.registerContentObserver(
                Settings.System.getUriFor("layout_cellcount_y"),
                true,
                deskLayoutChangeObserver!!
            )
        } catch (e: Exception) {
            // Registration errors are only logged; the caller is not told.
            WeLog.warn("CommonDataRepository", "registerDeskLayoutChange e:$e")
        }
    }
}
