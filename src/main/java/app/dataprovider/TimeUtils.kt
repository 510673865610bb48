/*
 * Gives day-start timestamps and one-day millisecond windows in the device's calendar, and
 * extracts a date range from selection text. todayStartMillis caches the current day's start,
 * which dayRange offsets by whole days. parseDateRange reads the lower and upper date bounds
 * separately and returns them as a half-open start-to-end pair.
 */
package app.dataprovider

import android.icu.util.Calendar
import java.util.Date
import java.util.regex.Pattern

object TimeUtils {

    /**
     * Zero means not yet computed; only todayStartMillis updates it, under its lock.
     */
    private var cachedDayStart: Long = 0

    @JvmStatic
    @Synchronized
    fun todayStartMillis(): Long {
        val now = System.currentTimeMillis()
        if (cachedDayStart == 0L)
            cachedDayStart = startOfDay(now)
        else {
            val timeSpan = now - cachedDayStart
            if (timeSpan > 0) {// recompute once a full day has passed
                if (timeSpan >= 24 * 60 * 60 * 1000L)
                    cachedDayStart = startOfDay(now)
            } else if (timeSpan < 0)
                // A clock set back before the cached start forces a recompute.
                cachedDayStart = startOfDay(now)
        }
        return cachedDayStart
    }

    // dayAfter: 0=today, -1=yesterday, 1=tomorrow
    @JvmStatic
    fun dayRange(dayAfter: Int): Array<String> {
        // E.g. dayAfter -1 gives [start of yesterday, start of today) as decimal strings, each day
        // counted as exactly 24 hours.
        val start = todayStartMillis() + dayAfter * (24 * 60 * 60 * 1000L)
        val end = start + 24 * 60 * 60 * 1000L
        return arrayOf(start.toString(), end.toString())
    }

    @JvmStatic
    fun startOfDay(timestamp: Long): Long {
        val cal = Calendar.getInstance()
        cal.time = Date(timestamp)
        val year = cal.get(Calendar.YEAR)
        val month = cal.get(Calendar.MONTH)
        val day = cal.get(Calendar.DATE)
        // clear() drops hours, minutes, seconds and milliseconds, so set() leaves midnight of that
        // date.
        cal.clear()
        cal.set(year, month, day)
        return cal.timeInMillis
    }

    private val dateMinRegex: Pattern by lazy { Pattern.compile("date\\s*(>|>=)\\s*(\\d+)") }
    private val dateMaxRegex: Pattern by lazy { Pattern.compile("date\\s*(<|<=)\\s*(\\d+)") }

    @JvmStatic
    fun parseDateRange(selection: String): Pair<Long, Long>? {
        DataSdkLog.debug("TimeUtils", "parseStartEndDate selection=$selection")
        var start = 0L
        dateMinRegex.matcher(selection).let {
            if (!it.find()) {
                DataSdkLog.debug("TimeUtils", "parseStartEndDate min date not found!")
                return null
            }
            start = it.group(2)?.toLongOrNull() ?: 0
            // a strict '>' excludes the given value itself
            if (start > 0 && ">" == it.group(1))
                start += 1
            if (start < 1) {
                DataSdkLog.debug("TimeUtils", "parseStartEndDate startTime < 1")
                return null
            }
        }
        var end = 0L
        dateMaxRegex.matcher(selection).let {
            if (!it.find()) {
                DataSdkLog.debug("TimeUtils", "parseStartEndDate max date not found!")
                return null
            }
            end = it.group(2)?.toLongOrNull() ?: 0
            if ("<=" == it.group(1))
                // This makes end exclusive: "date > 100 and date <= 200" yields start 101, end
                // 201.
                end += 1
        }
        // Equal bounds would be an empty range, so they are rejected too.
        if (start >= end) {
            DataSdkLog.debug("TimeUtils", "parseStartEndDate end time is invalid! start=$start end=$end")
            return null
        }
        return start to end
    }
}
