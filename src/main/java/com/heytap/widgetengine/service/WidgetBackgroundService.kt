/*
 * Keeps this app's widgets refreshed while the device is in use. It is a started, unbound service
 * that listens for screen and unlock broadcasts. It also listens for clock ticks when any stored
 * widget config has a duration of 60000 ms or less. The configs are one serialized string in
 * system settings, read through ConfigStore and deserialized afresh on every check. A tick or an
 * unlock sends an update broadcast to this app's own package, but only when some config entry is
 * expired. The receivers share the screenOn and needTimeTick flags, onStartCommand registers the
 * receivers, and onDestroy unregisters them.
 */
package com.heytap.widgetengine.service

import android.app.KeyguardManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import android.provider.Settings
import com.heytap.widgetengine.CacheSerializer
import com.heytap.widgetengine.util.WeLog
import app.datastore.RenderContext
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap

class WidgetBackgroundService : Service() {

    /**
     * Null until registration succeeds, and reset to null after a failed registration or on
     * destroy, so the register methods can try again.
     */
    private var timeTickReceiver: BroadcastReceiver? = null
    private var screenReceiver: BroadcastReceiver? = null
    /**
     * Written only by registerTimeTickIfNeeded and read by the tick receiver, which ignores ticks
     * while it is false.
     */
    private var needTimeTick = false
    /**
     * Starts true and is kept current by the screen receiver.
     */
    private var screenOn = true

    /**
     * The collected ids only decide whether anything is sent. With at least one expired entry, one
     * broadcast goes out, and setPackage limits it to this app.
     */
    private fun sendWidgetUpdateBroadcast(context: Context) {
        val provider = getEnabledWidgetIds(context)
        if (provider.isNotEmpty()) {
            val updateIntent: Intent
            WeLog.debug(
                "WidgetBackgroundService", "actionTimeTickTask, send self " +
                        "APPWIDGET_UPDATE broadcast"
            )
            updateIntent = Intent("widgetengine.action.APPWIDGET_UPDATE")
            updateIntent.setPackage(context.packageName)
            updateIntent.putExtra(
                "appWidgetIds",
                intArrayOf(0)
            )
            context.sendBroadcast(updateIntent)
        } else {
            WeLog.debug(
                "WidgetBackgroundService", "actionTimeTickTask, no widgets need to " +
                        "Update"
            )
        }
    }

    /**
     * Returns the keys of deserialized entries whose isExpired is true. For example, entries {3:
     * expired, 7: not expired} give {3}. Null or empty configs give an empty set.
     */
    private fun getEnabledWidgetIds(context: Context): Set<Int> {
        val widgetIds: MutableSet<Int> = HashSet()
        val configs = ConfigStore.readConfigs(context)
        if (configs != null && configs.isNotEmpty()) {
            val aggregateFont = ConcurrentHashMap<Int, CacheSerializer.CacheEntry>()
            CacheSerializer.deserialize(aggregateFont, configs)
            for (entry in aggregateFont.entries) {
                if (entry != null) {
                    val cacheEntry = entry.value
                    if (cacheEntry.isExpired) {
                        widgetIds.add(entry.key)
                    }
                }
            }
        }
        return widgetIds
    }

    /**
     * Stops at the first entry with durationMillis ≤ 60000. For example, durations 300000 then
     * 60000 return true at the second entry, while a single 120000 returns false. Null or empty
     * configs return false.
     */
    private fun hasRecentConfig(context: Context): Boolean {
        val configs = ConfigStore.readConfigs(context)
        if (configs != null && configs.isNotEmpty()) {
            val aggregateFont = ConcurrentHashMap<Int, CacheSerializer.CacheEntry>()
            CacheSerializer.deserialize(aggregateFont, configs)
            for (entry in aggregateFont.entries) {
                val cacheEntry = entry.value
                if (cacheEntry.durationMillis <= 60000L) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Lets the tick receiver skip refreshes while the lock screen is showing.
     */
    private fun isKeyguardLocked(context: Context): Boolean {
        val km = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        return km.isKeyguardLocked()
    }

    private fun registerScreenReceiver() {
        if (screenReceiver == null) {
            screenReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // USER_PRESENT means the device was unlocked, so it rechecks the tick need and
                    // refreshes at once. SCREEN_ON only rechecks, since the keyguard may still be
                    // up and locked ticks are skipped anyway.
                    if (Intent.ACTION_USER_PRESENT == intent.action) {
                        setScreenOn(true)
                        WeLog.debug(
                            "WidgetBackgroundService", "user present" +
                                    " onReceive"
                        )
                        registerTimeTickIfNeeded()
                        sendWidgetUpdateBroadcast(context)
                    } else if (Intent.ACTION_SCREEN_ON == intent.action) {
                        setScreenOn(true)
                        WeLog.debug("WidgetBackgroundService", "screen on onReceive")
                        registerTimeTickIfNeeded()
                    } else if (Intent.ACTION_SCREEN_OFF == intent.action) {
                        // Screen off only clears the flag. The tick receiver stays registered but
                        // ignores ticks until the screen is on again.
                        setScreenOn(false)
                        WeLog.debug("WidgetBackgroundService", "screen off onReceive")
                    }
                }
            }

            try {
                val filter = IntentFilter()
                filter.addAction(Intent.ACTION_SCREEN_ON)
                filter.addAction(Intent.ACTION_SCREEN_OFF)
                filter.addAction(Intent.ACTION_USER_PRESENT)

                applicationContext.registerReceiver(
                    screenReceiver as BroadcastReceiver,
                    filter
                )
            } catch (e: Exception) {
                // The receiver object is discarded so the null check lets a later onStartCommand
                // retry.
                screenReceiver = null
                return
            }
        }
    }

    private fun registerTimeTickReceiver() {
        if (timeTickReceiver == null) {
            // The three checks below run in order: screen off, then no entry of one minute or
            // less, then keyguard locked. Each ends with a log entry and no broadcast.
            timeTickReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    //屏幕灭屏
                    if (!getScreenOn()) {
                        WeLog.debug(
                            "WidgetBackgroundService", "timeTick " +
                                    "onReceive ignore, screen on false"
                        )
                        return
                    }
                    //无订阅1min的组件，不需要timeTick定时发送广播刷新
                    if (!getNeedTimeTick()) {
                        WeLog.debug(
                            "WidgetBackgroundService", "timeTick onReceive" +
                                    " ignore, no needTimeTick"
                        )
                        return
                    }
                    //处于锁屏状态
                    if (isKeyguardLocked(context)) {
                        WeLog.debug(
                            "WidgetBackgroundService", "timeTick onReceive" +
                                    " ignore, KeyguardLocked"
                        )
                        return
                    }
                    WeLog.debug("WidgetBackgroundService", "timeTick onReceive")
                    sendWidgetUpdateBroadcast(context)
                }
            }

            try {
                IntentFilter().apply {
                    addAction(Intent.ACTION_TIME_TICK)
                    // ACTION_TIME_TICK is only delivered to receivers registered at runtime. Clock
                    // and time zone changes pass through the same checks, so they refresh just
                    // like a tick.
                    addAction(Intent.ACTION_TIME_CHANGED)
                    addAction(Intent.ACTION_TIMEZONE_CHANGED)
                }.let { applicationContext.registerReceiver(timeTickReceiver, it) }
            } catch (e: Exception) {
                // Reset so a later call can register again.
                timeTickReceiver = null
                return
            }
        }
    }

    /**
     * The flag is recomputed from the stored configs on every call. Once registered, the tick
     * receiver stays registered until the service is destroyed; a false flag only makes it ignore ticks.
     */
    private fun registerTimeTickIfNeeded() {
        val needTimeTick = hasRecentConfig(applicationContext)
        // Stored before branching so an already registered receiver uses the new value on its next
        // tick.
        this.needTimeTick = needTimeTick
        val message: String?
        if (timeTickReceiver == null) {
            if (needTimeTick) {
                WeLog.debug("WidgetBackgroundService", "registerTimeTickIfNeed true")
                registerTimeTickReceiver()
                return
            }
            message = "no need registerTimeTick"
        } else {
            message = if (needTimeTick) "already registerTimeTick, " +
                    "needTimeTick true" else "already registerTimeTick, needTimeTick false"
        }
        WeLog.debug("WidgetBackgroundService", message)
    }

    fun getNeedTimeTick(): Boolean {
        return this.needTimeTick
    }

    fun getScreenOn(): Boolean {
        return this.screenOn
    }

    fun setScreenOn(screenOn: Boolean) {
        this.screenOn = screenOn
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        WeLog.debug("WidgetBackgroundService", "onCreate")
    }

    override fun onDestroy() {
        // Both receivers are unregistered before super.onDestroy(). Nulling the fields keeps the
        // register checks in step.
        screenReceiver?.let { applicationContext.unregisterReceiver(it) }
        screenReceiver = null
        timeTickReceiver?.let { applicationContext.unregisterReceiver(it) }
        timeTickReceiver = null
        super.onDestroy()
    }

    /**
     * With START_STICKY the system may recreate the service and call this again with a null
     * intent, which is ignored. Repeated calls never add a second screen receiver, and they
     * recompute needTimeTick each time.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        WeLog.debug("WidgetBackgroundService", "onStartCommand")
        registerScreenReceiver()
        registerTimeTickIfNeeded()
        return START_STICKY
    }

    /**
     * Both methods use one Settings.System key and swallow exceptions. A failed read returns null,
     * which callers treat as no configs, and a failed write is only logged.
     */
    companion object ConfigStore {
        fun readConfigs(context: Context): String? {
            return try {
                Settings.System.getString(
                    context.contentResolver,
                    "colorfulWidgetEngine.Configs"
                )
            } catch (e: Exception) {
                WeLog.warn("WidgetBackgroundService", "getConfigs failed! " + e.message)
                null
            }
        }

        fun writeConfigs(engineContext: RenderContext, configs: String) {
            try {
                Settings.System.putString(
                    engineContext.context.contentResolver,
                    "colorfulWidgetEngine.Configs",
                    configs
                )
            } catch (e: Exception) {
                WeLog.warn("WidgetBackgroundService", "saveConfigs failed! " + e.message)
            }
        }
    }
}
