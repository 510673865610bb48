package app.calendar.provider

import android.content.Context
import android.database.MatrixCursor
import android.icu.util.Calendar
import calendar.holiday.HolidayChecker
import provider2.ContextHolder
import provider2.QueryResult

/**
 * 查询当天的休息日类型
 */
class OffDayProvider(context: Context) : ContextHolder(context) {
    /**
     * 查询假期类型
     * @param projection 需要返回的字段
     * @param selection 查询条件
     * @param selectionArgs 查询条件参数
     * @param sortOrder 排序方式
     * @return 查询结果
     */
    override fun query(
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): QueryResult {
        // Uses the device's default time zone, so "today" follows local time. MONTH from this
        // Calendar is zero-based and is passed on unchanged.
        val calendar = Calendar.getInstance()
        val targetCursor = MatrixCursor(arrayOf("off_day_type"), 1)

        // check if it is holiday
        val isHoliday = HolidayChecker.isHoliday(
            context,
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        )
        // Holiday is checked before weekend, so a holiday on a weekend reports 2. The cursor
        // always holds one row: 0 workday, 1 weekend, 2 holiday.
        if (isHoliday) {
            // 2: holiday
            targetCursor.addRow(arrayOf(2))
            return QueryResult.fromCursor(targetCursor)
        }

        // check if it is weekend
        if (calendar.isWeekend) {
            // 1: weekend
            targetCursor.addRow(arrayOf(1))
            return QueryResult.fromCursor(targetCursor)
        }

        // normal working day
        targetCursor.addRow(arrayOf(0))

        return QueryResult.fromCursor(targetCursor)
    }
}
