/*
 * Builds a query on the weather service's oplus_weather_info table for one city and returns its
 * cursor. The city id comes from the "city_id" condition or, if that is absent, from a query to
 * the weather_city URI through DataProviderManager. The time filter comes from one of three
 * inputs: "weather_index", a "date" condition, or a date range parsed from the raw selection. The
 * result is either a half-open date range or an equality on weather_index. Projection and sort
 * order pass through unchanged.
 */
package app.weather

import android.content.Context
import android.net.Uri
import app.dataprovider.DataProviderUtils
import app.dataprovider.DataSdkLog
import app.dataprovider.SelectionParser
import app.dataprovider.TimeUtils
import provider.DataProviderManager
import provider2.ContextHolder
import provider2.QueryResult
import java.util.Arrays

class WeatherServiceDataProvider(context: Context) : ContextHolder(context) {

    companion object {
    }

    /**
     * Reads the id of the current city through the data provider; returns 0 when it can't be found.
     */
    private fun queryCityId(): Int {
        // use closes the cursor on every path. Both failure cases return 0, which query then sends
        // as city id "0".
        return DataProviderManager.getOrCreate(context).query(
            "content://data_provider/weather_city",
            null,
            "current=?",
            arrayOf("1"),
            null).cursor.use { cursor ->
            if (cursor != null && cursor.moveToFirst()) {
                val idx = cursor.getColumnIndex("_id")
                if (idx < 0) {
                    DataSdkLog.error("WeatherServiceDataProvider", "queryCityId failed! _id column not found!")
                    0
                } else {
                    cursor.getInt(idx)
                }
            } else {
                DataSdkLog.error("WeatherServiceDataProvider", "queryCityId failed! cursor is empty!")
                0
            }
        }
    }

    override fun query(
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): QueryResult {
        if (!DataProviderUtils.hasWeatherServicePermission(context)) {
            return QueryResult.noPermission("com.oplus.dataprovider.permission.WEATHER_SERVICE")
        }
        val parser = SelectionParser(selection, selectionArgs)
        // An explicit "city_id" condition skips the nested provider query entirely.
        val cityId = parser.getCondition("city_id") ?: queryCityId().toString()
        var weatherIndex: String? = parser.getCondition("weather_index")
        // A non-numeric weather_index gives a null index and falls into the date branch. If no
        // range is found there, the raw string is still sent as the weather_index argument.
        val index = weatherIndex?.toIntOrNull()
        var startDate: String? = null
        var endDate: String? = null

        if (index == null) {
            val date = parser.getCondition("date")?.toLongOrNull()
            DataSdkLog.debug("WeatherServiceDataProvider", "weather_service_query date=$date")
            if (date != null) {
                // small values are treated as a day index rather than a timestamp
                if (date < 15) {
                    weatherIndex = date.toString()
                } else {
                    // Any larger value is taken as a millisecond time; the range runs from that
                    // day's start to 86,400,000 ms later.
                    val dayStart = TimeUtils.startOfDay(date)
                    startDate = dayStart.toString()
                    endDate = (dayStart + 86400000L).toString()
                }
            } else if (selection != null){
                // The whole selection string is parsed only when there is neither a weather_index
                // nor a date condition.
                val range = TimeUtils.parseDateRange(selection)
                if (range != null) {
                    startDate = range.first.toString()
                    endDate = range.second.toString()
                }
            }
        } else if (index != 0) {
            val range = TimeUtils.dayRange(index)
            startDate = range[0]
            endDate = range[1]
        }
        DataSdkLog.debug("WeatherServiceDataProvider", "weather_service_query cityId=$cityId weatherIndex=$weatherIndex startDate=$startDate endDate=$endDate")
        val _selection: String
        val _selectionArgs: Array<String>
        // Whenever both bounds are set, the range wins and weatherIndex is ignored.
        if (startDate != null && endDate != null) {
            _selection = "city_id = ? and date >= ? and date < ?"
            _selectionArgs = arrayOf(cityId, startDate, endDate)
        } else {
            _selection = "city_id=? and weather_index=?"
            // With no range and no weather_index at all, the argument falls back to "0".
            _selectionArgs = arrayOf(cityId, weatherIndex?.toString() ?: "0")
        }
        // The guard skips building the argument string when logging is off.
        if (DataSdkLog.isEnabled()) {
            val selectionArgsStr = Arrays.toString(_selectionArgs)
            DataSdkLog.debug("WeatherServiceDataProvider", "weather_service_query cityId=$cityId weatherIndex=$weatherIndex, _selection=$_selection, _selectionArgs=$selectionArgsStr")
        }
        // A null cursor from the resolver becomes a failure result.
        return context.contentResolver.query(
            Uri.parse("content://com.valberen.weather.service.provider.data/oplus_weather_info"),
            projection,
            _selection,
            _selectionArgs,
            sortOrder
        )?.let {
            QueryResult.fromCursor(it)
        } ?: QueryResult.failure()
    }
}
