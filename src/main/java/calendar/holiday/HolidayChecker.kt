/*
 * Answers whether a date is a rest day, loading rest and work day sets from HolidayParser on first
 * use and looking the date up as a yyyyMMdd integer.
 */
package calendar.holiday

import android.content.Context

object HolidayChecker {
    @Volatile
    private var restDays: Set<Int>? = null
    private var workDays: Set<Int>? = null

    private fun loadDays(context: Context) {
        synchronized(HolidayChecker::class.java) {
            if (restDays == null || workDays == null) {
                restDays = HolidayParser.getRestDays(context)
                workDays = HolidayParser.getWorkDays(context)
            }
        }
    }

    private fun padTwo(day: Int): String {
        return if (day < 10) "0$day" else day.toString()
    }

    fun isHoliday(context: Context, year: Int, month: Int, day: Int): Boolean {
        if (restDays == null) {
            loadDays(context)
        }
        // Date encoded as yyyyMMdd; month is zero-based
        val dateNumber = StringBuilder().append(year).append(padTwo(month + 1)).append(padTwo(day)).toString().toInt()
        // For year 2024, month 0, day 5 the number is 20240105; the result is false while no rest
        // day set could be loaded.
        return restDays?.contains(dateNumber) == true
    }
}
