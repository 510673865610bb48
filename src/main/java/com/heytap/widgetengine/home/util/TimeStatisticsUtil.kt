/*
 * Logs elapsed-time checkpoints for one tag, each line giving milliseconds since the last reset
 * and since the previous checkpoint. It also observes a lifecycle: it logs every event by name and
 * restarts the clock on pause. The shared enabled flag turns all of it off for every instance.
 */
package com.heytap.widgetengine.home.util

import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Time statistics util
 */
class TimeStatisticsUtil(
    private var tag: String
) : LifecycleEventObserver {

    /**
     * Stays 0 until reset, so earlier totals count from device boot as elapsedRealtime measures
     * it.
     */
    private var startTime: Long = 0
    private var lastEvent: String? = null
    private var lastTime: Long = 0

    fun logEvent(event: String, extra: String? = null) {
        if (!enabled) return
        val time = SystemClock.elapsedRealtime()
        val edValue = if (extra.isNullOrEmpty()) {
            ""
        } else ",  extra={$extra}"

        val logMsg =
            "TimeStatisticsUtil: $tag: $event: total=${time - startTime}ms,  $lastEvent-->curr=${time - lastTime}ms$edValue"
        lastTime = time
        lastEvent = event

        // Tags containing Fragment log at debug level, all others at info.
        if (tag.contains("Fragment")) {
            Log.d(tag, logMsg)
        } else {
            Log.i(tag, logMsg)
        }
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (!enabled) return
        when (event) {
            Lifecycle.Event.ON_PAUSE -> {
                // Resetting before logging makes the ON_PAUSE line itself show a total of 0ms.
                reset()
            }
            else -> {
                //do nothing
            }
        }

        if (event != Lifecycle.Event.ON_ANY) {
            logEvent(event.name)
        }
    }

    fun reset() {
        if (!enabled) return
        startTime = SystemClock.elapsedRealtime()
        lastTime = startTime
    }

    companion object {
        var enabled = true
    }
}
