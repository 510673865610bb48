/*
 * Calls the listener's onUpdate(null) near each hour boundary by posting what=1 messages on the
 * given looper. Setting a listener queues the first message for the next full hour. handleMessage
 * then fires the callback and re-aligns the next message, while checkHourChanged lets callers
 * catch a boundary that passed without a tick. lastHour, the shared Calendar and the message queue
 * are changed under the handler's own monitor. Clearing the listener resets lastHour and drops all
 * pending messages.
 */
package app.datastore

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.heytap.widgetengine.util.WeLog
import java.util.Calendar

class HourlyTickHandler(looper: Looper) : Handler(looper) {
    /**
     * Calendar.HOUR of the last tick delivered; -1 means none yet, so the first checkHourChanged
     * call does not count as a change unless it runs in minute 0.
     */
    private var lastHour: Int = -1;
    private val calendar: Calendar = Calendar.getInstance()

    /**
     * Assigning runs under the monitor: null stops ticking and forgets lastHour, and any other
     * value arms the next-hour message.
     */
    var listener: UpdateListener? = null
        set(value) = synchronized(this) {
            field = value
            if (value == null) {
                lastHour = -1
                removeCallbacksAndMessages(null)
            } else scheduleNextHour()
        }

    /**
     * Returns true only when a listener exists and a message was queued; the listener is checked
     * again inside the lock in case it was cleared between the two reads.
     */
    private fun scheduleNextHour(): Boolean {
        if (listener != null) {
            synchronized(this) {
                if (listener != null) {
                    calendar.timeInMillis = System.currentTimeMillis()

                    val minutesInMillis = calendar.get(Calendar.MINUTE) * 60000L
                    val secondsInMillis = calendar.get(Calendar.SECOND) * 1000L
                    val millisInMillis = calendar.get(Calendar.MILLISECOND).toLong()
                    // Time left until the next full hour, e.g. at 10:45:30.250 it is 3600000 -
                    // 2700000 - 30000 - 250 = 869750 ms.
                    val remainingMillis = 3600000L - minutesInMillis - secondsInMillis - millisInMillis
                    // 先移除所有消息
                    removeCallbacksAndMessages(null)
                    // 提交一条消息
                    sendEmptyMessageDelayed(1, remainingMillis)
                    return true
                }
            }
        }
        return false
    }

    /**
     * Returns true and fires onUpdate(null) when the clock is in minute 0 or the hour differs from
     * lastHour; otherwise it only moves the pending message to the next boundary and returns
     * false.
     */
    fun checkHourChanged(): Boolean {
        if (listener != null) {
            synchronized(this) {
                if (listener != null) {
                    calendar.timeInMillis = System.currentTimeMillis()
                    val minute = calendar.get(Calendar.MINUTE)
                    val hour = calendar.get(Calendar.HOUR)
                    if (minute == 0 || (lastHour >= 0 && lastHour != hour)) {
                        // A nonzero minute here means the hour moved on without a tick reaching
                        // handleMessage, so a warning is logged.
                        if (minute != 0) {
                            WeLog.warn("CommonDataRepository", "hour changed but no callback happen, callback last:$lastHour current:$hour")
                        }
                        lastHour = hour
                        listener?.onUpdate(null)
                        removeCallbacksAndMessages(null)
                        sendEmptyMessageDelayed(1, 3600000L)
                        return true
                    } else {
                        val minutesInMillis = calendar.get(Calendar.MINUTE) * 60000L
                        val secondsInMillis = calendar.get(Calendar.SECOND) * 1000L
                        val millisInMillis = calendar.get(Calendar.MILLISECOND).toLong()
                        val remainingMillis =
                            3600000L - minutesInMillis - secondsInMillis - millisInMillis
                        // Same next-boundary arithmetic as scheduleNextHour, using the calendar
                        // already set to now above.
                        removeCallbacksAndMessages(null)
                        sendEmptyMessageDelayed(1, remainingMillis)
                    }
                }
            }
        }
        return false;
    }

    /**
     * Only what=1 triggers a callback, and the listener is read again under the lock, so a
     * listener cleared in the meantime is skipped.
     */
    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        if (listener != null) {
            if (msg.what == 1) {
                synchronized(this) {
                    listener?.run {
                        onUpdate(null)
                        // if schedule success save the hour
                        if (scheduleNextHour()) {
                            // Reads the calendar that scheduleNextHour has just set to the current
                            // time, so the stored hour is the one this tick fired in.
                            lastHour = calendar[Calendar.HOUR]
                        }
                    }

                }
            }
        }
    }
}
