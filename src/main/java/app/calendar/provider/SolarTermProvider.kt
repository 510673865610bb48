/*
 * Returns the solar term for the date that LunarDateLookup resolves from the selection and its
 * arguments, as a cursor with one row and one solar_term column.
 */
package app.calendar.provider

import android.content.Context
import android.database.MatrixCursor
import lunar.LunarDateLookup
import provider2.ContextHolder
import provider2.QueryResult

/**
 * 查询对应日期的节气
 */
class SolarTermProvider(context: Context) : ContextHolder(context) {

    override fun query(
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): QueryResult {

        // A lookup that finds no date and a date with a null solar term both end in a failure
        // result.
        val solarTerm = LunarDateLookup.findLunarDate(selection, selectionArgs)?.getSolarTerm() ?: return QueryResult.failure()

        val targetCursor = MatrixCursor(arrayOf("solar_term"), 1)
        targetCursor.addRow(arrayOf(solarTerm))

        return QueryResult.fromCursor(targetCursor)
    }
}
