/*
 * Decides whether a weather update may run now, spreading out requests made during the morning.
 * Six ten-minute windows, from 5:55 to 8:35 in 30-minute steps, are held in limitWindows as
 * millisecond offsets from today's start. A call inside a window is refused and sets allowTime 5
 * to 29 minutes later at random. A call in the five minutes starting at allowTime is accepted and
 * clears it. After the last window the decision falls to manager.isExpired(), and allowTime is
 * only touched under the instance lock.
 */
package app.weather

import app.dataprovider.DataSdkLog
import app.dataprovider.TimeUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.random.Random

open class DefaultWeatherUpdateInterceptor : FrameFilter {

    companion object {
        private const val TAG = "DefaultWeatherUpdateInterceptor"
    }

    /**
     * 0 means nothing is scheduled; otherwise it holds an absolute epoch time in ms.
     */
    private var allowTime = 0L

    private val limitWindows = mutableListOf<Pair<Long, Long>>()

    init {
        // 5:55 - 6:05, 6:25 - 6:35, ..., 8:25 - 8:35
        for (i in 0 until 6) {
            // i*30 minutes as Long, so the sums below cannot overflow. The first window is
            // 21,300,000 to 21,900,000 ms, and i=5 shifts it by 9,000,000 to 30,300,000 to
            // 30,900,000.
            val time = 30 * 60 * 1000 * i.toLong()

            val windowStartTime = 5 * 3600 * 1000 + 55 * 60 * 1000
            limitWindows.add(kotlin.Pair(windowStartTime + time, windowStartTime + 10 * 60 * 1000 + time))
        }
    }

    override fun accept(manager: WeatherServiceManager, timestamp: Long): Boolean {
        if (manager.isDestroyed) {
            DataSdkLog.warn(TAG, "intercept manager is destroyed!")
            return false
        }

        val todayStartMillis = TimeUtils.todayStartMillis()
        val currentTime = currentTimeMillis()
        DataSdkLog.debug(TAG, "intercept currentTime=$currentTime")

        val lastLimitWindow = limitWindows.lastOrNull()
        // Past 8:35 no window can apply for the rest of the day, so only expiry decides.
        if (lastLimitWindow != null && currentTime > lastLimitWindow.second + todayStartMillis) {
            return manager.isExpired()
        }

        synchronized(this) {
            if (allowTime > 0) {
                when {
                    currentTime < allowTime -> {
                        // Scheduling never places allowTime more than 29 minutes ahead, so a
                        // larger gap means the clock went backwards. The stale slot is dropped and
                        // the call is accepted.
                        if (allowTime - currentTime > 30 * 60 * 1000) {
                            DataSdkLog.debug(TAG, "intercept invalid! allowTime: $allowTime, currentTime: $currentTime")
                            allowTime = 0
                            return true
                        }

                        DataSdkLog.debug(TAG, "intercept not allow! allowTime: $allowTime, currentTime: $currentTime")
                        return false
                    }
                    // Accepted once within the inclusive five-minute slot. For example, allowTime
                    // 6:12 admits a single call between 6:12 and 6:17.
                    currentTime in allowTime..allowTime + 5 * 60 * 1000 -> {
                        DataSdkLog.debug(TAG, "intercept allow! allowTime: $allowTime, currentTime: $currentTime")
                        allowTime = 0
                        return true
                    }
                    else -> {
                        // The slot was missed, so it is cleared and the call is judged afresh
                        // below. It may schedule a new slot if it still falls inside a window.
                        allowTime = 0
                    }
                }
            }

            val currentTimeToday = currentTime - todayStartMillis
            val size = limitWindows.size
            for (i in 0 until size) {
                val limitWindow = limitWindows[i]
                val windowStartTime = limitWindow.first
                val windowEndTime = limitWindow.second
                if (currentTimeToday in windowStartTime..windowEndTime) {
                    // Random.nextLong(5, 30) excludes 30, giving 5 to 29 minutes. At 6:00 with 12
                    // drawn, allowTime becomes 6:12.
                    allowTime = currentTimeToday + todayStartMillis + Random.nextLong(5, 30) * 60 * 1000
                    // Formatting is skipped when logging is off.
                    if (DataSdkLog.isEnabled()) {
                        val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
                        DataSdkLog.debug(TAG, "intercept " + "at limit time: " +
                            sdf.format(Date(windowStartTime + todayStartMillis)) + " - " +
                            sdf.format(Date(windowEndTime + todayStartMillis)) +
                            ", allow time: " + sdf.format(Date(allowTime)) + " - " +
                            sdf.format(Date(allowTime + 5 * 60 * 1000)))
                    }
                    return false
                }
            }
        }

        // Outside every window, including before 5:55, the call is accepted without checking
        // isExpired.
        return true
    }

    /**
     * Clock source, open so that a subclass can supply the time.
     */
    protected open fun currentTimeMillis(): Long {
        return System.currentTimeMillis()
    }
}
