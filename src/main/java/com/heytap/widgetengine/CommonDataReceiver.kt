/*
 * Receives system broadcasts about network, radio, battery and time changes and forwards each one
 * to the injected UpdateListener, except when an hour change has already delivered the same
 * content. One instance can be registered several times with different filters, and both
 * unregister methods remove every filter at once. registerTimeTick also arms a main-thread Handler
 * that fires at the next minute boundary. That Handler keeps re-arming only if a subclass
 * overrides getTickDelay. registerTimeReceiver attaches the callback to the HourlyTickHandler and
 * resetCallback detaches it, which changes how onReceive filters broadcasts.
 */
package com.heytap.widgetengine

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.Message
import androidx.core.content.ContextCompat
import com.heytap.widgetengine.util.WeLog
import app.datastore.HourlyTickHandler
import app.datastore.UpdateListener
import java.util.Calendar

/**
 * <pre>
 * @ClassName   :  com.heytap.widgetengine.CommonDataReceiver
 * @Description :  常用广播
 * </pre>
 */
open class CommonDataReceiver(
    private val handler: HourlyTickHandler,
    private val callback: UpdateListener
) : BroadcastReceiver() {

    /**
     * 用于保活平台发tick的handler。
     */
    private var tickHandler: Handler? = null

    private fun createTickHandler(): Handler {
        return object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                // Only message code 1 is handled. With the default delay of -1 the chain stops
                // after the first message, while a subclass returning 0 or more keeps it repeating
                // at that interval.
                if (msg.what == 1) {
                    getTickDelay().takeIf { it > -1L }?.let {
                        // Clears anything else pending so that at most one tick message is queued
                        // at a time.
                        removeCallbacksAndMessages(null)
                        WeLog.debug(TAG, "TimeTick protect message arrive, send next one delay $it")
                        sendEmptyMessageDelayed(1, it)
                    }
                }
            }
        }
    }

    /**
     * A negative value means no repeat. Override it to return a delay in milliseconds.
     */
    protected open fun getTickDelay(): Long {
        return -1L
    }

    fun registerNetworkReceiver(context: Context, onException: (e: Throwable) -> Unit) {
        val actions = arrayOf(
            "android.net.conn.CONNECTIVITY_CHANGE",
            "android.net.wifi.WIFI_STATE_CHANGED",
            "android.net.wifi.STATE_CHANGE",
            "android.intent.action.AIRPLANE_MODE",
            "android.bluetooth.adapter.action.STATE_CHANGED",
            "android.intent.action.BATTERY_CHANGED"
        )
        // Any failure, including a security error thrown by registration, goes to onException
        // instead of propagating.
        try {
            val intentFilter = IntentFilter()
            for (action in actions) {
                // Actions whose permission is not granted are left out of the filter. The
                // airplane, Bluetooth and battery actions are always added.
                if (
                    action == "android.net.conn.CONNECTIVITY_CHANGE"
                    && ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.ACCESS_NETWORK_STATE
                    ) != PackageManager.PERMISSION_GRANTED
                ) continue
                //wifi
                if (
                    (action == "android.net.wifi.WIFI_STATE_CHANGED"
                            || action == "android.net.wifi.STATE_CHANGE")
                    && ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.ACCESS_WIFI_STATE
                    ) != PackageManager.PERMISSION_GRANTED
                ) continue
                intentFilter.addAction(action)
            }
            context.registerReceiver(this, intentFilter)
        } catch (e: Throwable) {
            onException(e)
        }
    }

    fun registerTimeReceiver(context: Context, onException: (e: Exception) -> Unit) {
        try {
            val intentFilter = IntentFilter()
            intentFilter.addAction(Intent.ACTION_TIME_CHANGED)
            intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED)
            intentFilter.addAction(Intent.ACTION_DATE_CHANGED)
            context.registerReceiver(this, intentFilter)
        } catch (e: Exception) {
            onException(e)
        }
        // This runs even if registration threw, so the hour-change check in onReceive applies from
        // here on until resetCallback.
        handler.listener = callback
    }

    fun registerTimeTick(context: Context, onException: (e: Exception) -> Unit) {
        try {
            val intentFilter = IntentFilter()
            intentFilter.addAction(Intent.ACTION_TIME_TICK)
            intentFilter.addAction(Intent.ACTION_TIME_CHANGED)
            intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED)
            context.registerReceiver(this, intentFilter)
        } catch (e: Exception) {
            onException(e)
        }

        //保活handler
        if (tickHandler == null) {
            tickHandler = createTickHandler()
        } else {
            tickHandler?.removeCallbacksAndMessages(null)
        }
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = System.currentTimeMillis()
        // Gives the milliseconds to the next whole minute: at 10:15:42.300 this is 60000 - 42000 -
        // 300 = 17700.
        val delayTime =
            (60 * 1000 - calendar[Calendar.SECOND] * 1000 - calendar[Calendar.MILLISECOND])
                .coerceAtLeast(0)
        WeLog.debug(TAG, "registerTimeTick, send protect message delay $delayTime")
        tickHandler?.sendEmptyMessageDelayed(1, delayTime.toLong())
    }

    fun unregisterReceiver(context: Context) {
        try {
            // Removes every filter this receiver was registered with, the time filters included.
            // The exception for a receiver that isn't registered is ignored.
            context.unregisterReceiver(this)
        } catch (e: Exception) {
            //ignore
        }
    }

    fun resetCallback() {
        handler.listener = null
    }

    fun stopTimeTick(context: Context) {
        try {
            context.unregisterReceiver(this)
        } catch (e: Exception) {
            //ignore
        }
        // Unlike unregisterReceiver, this also cancels the pending tick message.
        tickHandler?.removeCallbacksAndMessages(null)
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // checkHourChanged runs on every broadcast, before the listener test.
        if (handler.checkHourChanged()) {
            //如果同步最新小时的数据与通知刷新是相同内容，无需再刷新。
            if (handler.listener == callback) {
                return
            }
        }
        // The intent is passed through as received, possibly null.
        callback.onUpdate(intent)
    }

    companion object {
        private const val TAG = "CommonDataRepository"
    }
}
