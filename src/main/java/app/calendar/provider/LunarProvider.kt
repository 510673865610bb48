/*
 * Answers a query with lunar-calendar details for the date that LunarDateLookup resolves from the
 * selection and its arguments, returning them as one row of a MatrixCursor wrapped in QueryResult.
 * projection and sortOrder are ignored, so every successful query yields all eighteen columns.
 */
package app.calendar.provider

import android.content.Context
import android.database.MatrixCursor
import lunar.LunarDateLookup
import provider2.ContextHolder
import provider2.QueryResult

/**
 * 获取对应日期的农历数据
 */
class LunarProvider(context: Context) : ContextHolder(context) {

    /**
     * 查询农历数据
     */
    override fun query(
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): QueryResult {

        // If the lookup finds no date for the given selection and arguments, the query ends here
        // with a failure result and no cursor is built.
        val lun = LunarDateLookup.findLunarDate(selection, selectionArgs) ?: return QueryResult.failure()

        // The order of these names fixes the position of each value in the row added below;
        // adding, removing or reordering a column needs the same change to the row array.
        val targetCursor = MatrixCursor(
            arrayOf(
                "year_chinese_era",
                "year_animal",
                "year_lunar_number",
                "md_chinese_era",
                "md_lunar",
                "year_animal_name",
                "month_lunar_name",
                "day_lunar_name",
                "day_lunar_number",
                "month_lunar_number",
                "month_chinese_era",
                "day_chinese_era",
                "is_leap_month",
                "has_solar_term",
                "solar_term",
                "year_solar_number",
                "month_solar_number",
                "day_solar_number",
            ), 1
        )
        // Values go in column order, including the last four without trailing comments. Flags
        // become 1 or 0, and some columns join parts: md_chinese_era is month era + "月" + day era
        // + "日", so eras X and Y give "X月Y日", and year_animal appends "年" to the animal name.
        targetCursor.addRow(
            arrayOf(
                lun.getYearChineseEra(), // YEAR_CHINESE_ERA
                lun.getYearAnimalName() + "年", // YEAR_ANIMAL
                lun.getYearLunarNumber(), // YEAR_LUNAR_NUMBER
                lun.getMonthChineseEra() + "月" + lun.getDayChineseEra() + "日", // MD_CHINESE_ERA
                lun.getMonthLunarName() + lun.getDayLunarName(), // MD_LUNAR
                lun.getYearAnimalName(), // YEAR_ANIMAL_NAME
                lun.getMonthLunarName(), // MONTH_LUNAR_NAME
                lun.getDayLunarName(), // DAY_LUNAR_NAME
                lun.getDayLunarNumber(), // DAY_LUNAR_NUMBER
                lun.getMonthLunarNumber(), // MONTH_LUNAR_NUMBER
                lun.getMonthChineseEra(), // MONTH_CHINESE_ERA
                lun.getDayChineseEra(), // DAY_CHINESE_ERA
                if (lun.isLeapMonth()) 1 else 0, // IS_LEAP_MONTH
                if (lun.hasSolarTerm()) 1 else 0, // HAS_SOLAR_TERM
                lun.getSolarTerm(),
                lun.getYearSolarNumber(),
                lun.getMonthSolarNumber(),
                lun.getDaySolarNumber(),
            )
        )
        return QueryResult.fromCursor(targetCursor)
    }
}
