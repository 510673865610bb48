/*
 * One runnable tick is shared by all calls, and the paused and destroyed flags are checked both
 * before and after each run. This means a late tick, or a pause or destroy made inside the
 * callback, ends the chain.
 */
package task

import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Runs one callback on the main thread after a delay, or every interval when repeating; pause stops
 * the ticks until resume, destroy stops them for good.
 */
class TaskScheduler(context: Context) {
    private val handler = Handler(context.mainLooper ?: Looper.getMainLooper())
    private var interval = 0L
    private var repeat = false
    private var callback: TaskCallback? = null
    private var paused = false
    private var destroyed = false

    private val tick = object : Runnable {
        override fun run() {
            if (paused || destroyed) return
            callback?.onTrigger()
            // The next tick is posted only after the callback returns, so the interval counts from
            // the end of one run.
            if (repeat && !paused && !destroyed) handler.postDelayed(this, interval)
        }
    }

    fun schedule(interval: Long, repeat: Boolean, callback: TaskCallback) {
        this.interval = interval
        this.repeat = repeat
        this.callback = callback
        // Any pending tick is removed first, so scheduling again replaces the earlier timer
        // instead of running two.
        handler.removeCallbacks(tick)
        if (!paused && !destroyed) handler.postDelayed(tick, interval)
    }

    fun pause() {
        paused = true
        handler.removeCallbacks(tick)
    }

    fun resume() {
        if (destroyed || !paused) return
        paused = false
        // The resumed tick waits a full interval, not the time that was left when the pause came.
        if (callback != null) handler.postDelayed(tick, interval)
    }

    fun destroy() {
        destroyed = true
        handler.removeCallbacks(tick)
        callback = null
    }
}
