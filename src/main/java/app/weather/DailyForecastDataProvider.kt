/*
 * Answers a daily-forecast query with a cursor of day rows, optionally limited to a [startTime,
 * endTime) range in epoch milliseconds. query derives the range either from a date range parsed
 * out of the selection or from a day index taken from a date or weather_index condition and
 * counted from today's start. It then filters the weather service's forecast list, falling back to
 * the content provider with the same range written as a selection string. A bound below 1 means no
 * range, so all days are returned.
 */
package app.weather

import android.content.Context
import android.database.MatrixCursor
import app.dataprovider.DataProviderUtils
import app.dataprovider.DataSdkLog
import app.dataprovider.SelectionParser
import app.dataprovider.TimeUtils
import app.dataprovider.WeatherServiceUtils
import app.dataprovider.mapColumns
import com.oplus.weatherservicesdk.model.DeepThinkerWeatherData
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import provider.DataProviderManager
import provider2.ContextHolder
import provider2.QueryResult
import java.util.Arrays

/**
 * timeoutMillis defaults to 5000 and only goes to the weather service call.
 */
class DailyForecastDataProvider(context: Context, private val timeoutMillis: Long = 5000) : ContextHolder(context) {

    companion object {
        private const val TAG = "DailyForecastDataProvider"

        /**
         * Default cursor columns, used when the query gives no projection.
         */
        val columns: Array<String> = arrayOf(
            "date",
            "temp_min",
            "temp_max",
            "day_code",
            "night_code",
            "description"
        )

        // Maps the exposed column names to the weather provider's column names
        private val columnMap by lazy {
            // temp_min is read from the provider's night_temp and temp_max from its day_temp.
            LinkedHashMap<String, String>().apply {
                put("date", "date")
                put("temp_min", "night_temp")
                put("temp_max", "day_temp")
                put("day_code", "day_weather_id")
                put("night_code", "night_weather_id")
                put("description", "current_weather")
            }
        }
    }

    /**
     * Provider path: sortOrder is passed through unchanged, and columns are mapped to the exposed
     * names, limited to projection when one is given.
     */
    private fun queryByProviderInRange(projection: Array<out String>?, startTime: Long, endTime: Long,
                                       sortOrder: String?): QueryResult {
        // The range becomes a selection only when 1 <= startTime < endTime. For example, 1000 and
        // 2000 give "date >= 1000 and date < 2000", while startTime 0 gives null, so all rows come
        // back.
        val inRange = if (startTime in 1..<endTime) "date >= $startTime and date < $endTime" else null
        val dataProviderResult = DataProviderManager.getOrCreate(context).query("content://data_provider/weather_service", null, inRange,
            null, sortOrder)
        var cursor = dataProviderResult.cursor
        cursor = cursor.mapColumns(columnMap, projection)
        return QueryResult.fromCursor(cursor)
    }

    @Suppress("DEPRECATION", "RemoveForLoopIndices")
    override fun query(projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): QueryResult {
        if (!DataProviderUtils.hasWeatherServicePermission(context)) {
            DataSdkLog.warn(TAG, "daily_forecast_query weather service is disabled!")
            return QueryResult.noPermission("com.oplus.dataprovider.permission.WEATHER_SERVICE")
        }

        // 0 means unbounded; filtering applies only when both bounds are at least 1.
        var startTime = 0L
        var endTime = 0L
        val selectionParser = SelectionParser(selection, selectionArgs)
        var date = selectionParser.getCondition("date")
        if (date == null) {
            date = selectionParser.getCondition("weather_index")
        }
        // A date condition takes precedence over weather_index, and the raw selection is parsed as
        // a date range only when neither condition is present.
        if (date == null && selection != null) {
            val minMaxDate = TimeUtils.parseDateRange(selection)
            DataSdkLog.debug(TAG, "daily_forecast_query minMaxDate=$minMaxDate")
            if (minMaxDate != null) {
                startTime = minMaxDate.first
                endTime = minMaxDate.second
            }
        }

        // A condition value becomes a day offset only if it parses as an Int. For index 1,
        // startTime is today's start plus 86,400,000 ms and endTime is one day later, so only
        // tomorrow matches. A millisecond timestamp overflows Int, so toIntOrNull returns null and
        // no range is set.
        if ((startTime < 1 || endTime < 1) && date != null) {
            val weatherIndex = date.toIntOrNull()
            if (weatherIndex != null) {
                startTime = TimeUtils.todayStartMillis() + 3600L * 24 * 1000 * weatherIndex
                endTime = startTime + 24 * 3600L * 1000
            }
        }

        DataSdkLog.error(TAG, "daily_forecast_query startTime=$startTime endTime=$endTime date=" +
            "$date selection=$selection args=${Arrays.toString(selectionArgs)}")

        if (!WeatherServiceUtils.isDeepThinkerSupported(context)) {
            DataSdkLog.warn(TAG, "daily_forecast_query weather service not support deepthinker!")
            // The provider receives the same range, so both paths filter alike.
            return queryByProviderInRange(projection, startTime, endTime, sortOrder)
        }

        return runBlocking {
            try {
                var queryResult = WeatherServiceManager.getOrCreate(context).queryWeatherDataAndCache(timeoutMillis,
                    object : WeatherConverter {
                    override fun convert(data: DeepThinkerWeatherData?): QueryResult {
                        val daliyForecastDataList = data?.daliyForecastDataList
                        // A null or empty list counts as a failure, which routes the query to the
                        // provider.
                        if (daliyForecastDataList.isNullOrEmpty()) {
                            return QueryResult.failure("data is empty!")
                        }

                        DataSdkLog.debug(TAG, "daily_forecast_query success data=$data")
                        val cursor = MatrixCursor(projection?.let { arrayOf(*it) } ?: columns, 1)
                        for (daliyForecastData in daliyForecastDataList) {
                            // && binds tighter than ||, so a row is kept when either bound is
                            // unset, or when startTime <= date < endTime.
                            if (startTime < 1 || endTime < 1 || startTime <= daliyForecastData.date
                                && daliyForecastData.date < endTime) {
                                cursor.newRow()
                                    .add("date", daliyForecastData.date)
                                    .add("temp_min", daliyForecastData.tempMin)
                                    .add("temp_max", daliyForecastData.tempMax)
                                    .add("day_code", daliyForecastData.dayWeatherId)
                                    .add("night_code", daliyForecastData.nightWeatherId)
                                    .add("description", daliyForecastData.currentWeather)
                            }
                        }

                        return QueryResult.fromCursor(cursor)
                    }
                })
                DataSdkLog.debug(TAG, "daily_forecast_query weather service result is $queryResult")
                // Any non-success, including the empty-list failure, is replaced by the provider
                // result for the same range and sort order.
                if (!queryResult.isSuccess) {
                    queryResult = queryByProviderInRange(projection, startTime, endTime, sortOrder)
                    DataSdkLog.debug(TAG, "daily_forecast_query provider result is $queryResult")
                }
                return@runBlocking queryResult
            } catch (e: TimeoutCancellationException) {
                DataSdkLog.error(TAG, "daily_forecast_query wait for timeout, then return null!")
            }

            return@runBlocking QueryResult.queryTimeout("daily_forecast")
        }
    }
}
