package app.weather

import android.content.Context
import android.database.MatrixCursor
import app.dataprovider.DataProviderUtils
import app.dataprovider.DataSdkLog
import app.dataprovider.WeatherServiceUtils
import app.dataprovider.getStringOrDefault
import app.dataprovider.mapColumns
import com.oplus.weatherservicesdk.model.DeepThinkerWeatherData
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import provider.DataProviderManager
import provider2.ContextHolder
import provider2.QueryResult

/**
 * timeoutMillis defaults to 5000 and only goes to the weather service call; the provider paths do
 * not use it.
 */
class ActualWeatherDataProvider(context: Context, private val timeoutMillis: Long = 5000) : ContextHolder(context) {

    companion object {
        private const val TAG = "ActualWeatherDataProvider"

        /**
         * The columns returned when the query names no projection.
         */
        val columns: Array<String> = arrayOf(
            "date",
            "code",
            "description",
            "humidity",
            "temperature",
            "body_temp",
            "visibility",
            "air_pressure",
            "uv_index",
            "wind_power",
            "wind_degree",
            "wind_speed",
            "aq_index"
        )

        // Maps the exposed column names to the weather provider's column names
        private val columnMap by lazy {
            // LinkedHashMap keeps insertion order, so the mapping runs in the same order as
            // columns, with exactly one provider name for each exposed name.
            LinkedHashMap<String, String>().apply {
                put("date", "date")
                put("code", "weather_id")
                put("description", "current_weather")
                put("humidity", "current_humidity")
                put("temperature", "current_temp")
                put("body_temp", "real_feel_temp")
                put("visibility", "visibility")
                put("air_pressure", "pressure")
                put("uv_index", "current_uv_index")
                put("wind_power", "current_wind_power")
                put("wind_degree", "current_wind_degrees")
                put("wind_speed", "current_wind_speed")
                // avg_aqi is the provider name that the transform in queryByProvider tests for
                // when it substitutes pm10.
                put("aq_index", "avg_aqi")
            }
        }
    }

    /**
     * Reads avg_aqi from the provider's first row only, and returns null when the cursor is null
     * or has no rows. The finally block closes the cursor on every path, including when the read
     * throws.
     */
    private fun queryAvgAqi(): String? {
        val dataProviderResult = DataProviderManager.getOrCreate(context).query("content://data_provider/weather_service")
        val providerCursor = dataProviderResult.cursor
        try {
            return if (providerCursor != null && providerCursor.moveToFirst()) {
                providerCursor.getStringOrDefault("avg_aqi")
            } else null
        } finally {
            providerCursor?.close()
        }
    }

    /**
     * Provider path: maps provider columns onto the exposed names, limited to projection when one
     * is given, and runs each mapped value through the transform below.
     */
    private fun queryByProvider(projection: Array<out String>?): QueryResult {
        val dataProviderResult = DataProviderManager.getOrCreate(context).query("content://data_provider/weather_service")
        val cursor = dataProviderResult.cursor
        return QueryResult.fromCursor(cursor.mapColumns(columnMap, projection) { providerCursor, toColumn, value ->
            if (toColumn == "avg_aqi" && value?.toString().isNullOrEmpty()) {
                DataSdkLog.debug(TAG, "queryByProvider transform pm10 to avg_aqi")
                providerCursor.getStringOrDefault("pm10", value?.toString())
            } else {
                value
            }
        })
    }

    /**
     * Checks permission before any lookup. selection, selectionArgs and sortOrder are not used on
     * either path, so every call returns the current row.
     */
    override fun query(projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): QueryResult {
        if (!DataProviderUtils.hasWeatherServicePermission(context)) {
            DataSdkLog.warn(TAG, "actual_weather_query weather service is disabled!")
            return QueryResult.noPermission("com.oplus.dataprovider.permission.WEATHER_SERVICE")
        }

        if (!WeatherServiceUtils.isDeepThinkerSupported(context)) {
            DataSdkLog.warn(TAG, "actual_weather_query weather service not support deepthinker!")
            // Without service support the provider alone answers, and no timeout applies.
            return queryByProvider(projection)
        }

        // runBlocking holds the calling thread until the service call and any provider fallback
        // finish.
        return runBlocking {
            try {
                var queryResult = WeatherServiceManager.getOrCreate(context).queryWeatherDataAndCache(timeoutMillis, object : WeatherConverter {
                    override fun convert(data: DeepThinkerWeatherData?): QueryResult {
                        val weatherData = data?.actualWeatherData
                        // A missing actual-weather section is reported as a failure, which sends
                        // the query to the provider below.
                        if (weatherData == null) {
                            return QueryResult.failure("data is empty!")
                        }
                        DataSdkLog.debug(TAG, "actual_weather_query onSuccess weatherData=$weatherData")
                        var aqi: String? = null
                        // The provider is read for AQI only when aq_index can be returned, that is
                        // when projection is null or empty, or when it names aq_index.
                        if (projection.isNullOrEmpty() || projection?.contains("aq_index") == true) {
                            aqi = queryAvgAqi()
                        }
                        DataSdkLog.debug(TAG, "actual_weather_query onSuccess aqi=$aqi, pm10=${weatherData.pm10}")
                        // Columns come from projection when it is given, else from columns.
                        // MatrixCursor's RowBuilder.add(name, value) ignores names that are not
                        // among the cursor's columns, so the full row can be added whatever the
                        // projection is.
                        val cursor = MatrixCursor(projection?.let { arrayOf(*it) } ?: columns, 1)
                        // One row, filled by column name. aq_index takes the provider's average AQI
                        // and falls back to the service's pm10 when that is null or empty.
                        cursor.newRow()
                            .add("date", weatherData.date)
                            .add("code", weatherData.weatherId)
                            .add("description", weatherData.currentWeather)
                            .add("humidity", weatherData.currentHumidity)
                            .add("temperature", weatherData.currentTemp)
                            .add("body_temp", weatherData.realFeelTemp)
                            .add("visibility", weatherData.visibility)
                            .add("air_pressure", weatherData.pressure)
                            .add("uv_index", weatherData.currentUvIndex)
                            .add("wind_power", weatherData.currentWindPower)
                            .add("wind_degree", weatherData.currentWindDegrees)
                            .add("wind_speed", weatherData.currentWindSpeed)
                            .add("aq_index", if (aqi.isNullOrEmpty()) weatherData.pm10 else aqi)
                        return QueryResult.fromCursor(cursor)
                    }
                })
                DataSdkLog.debug(TAG, "actual_weather_query weather service result is $queryResult")
                // Any non-success from the service, such as the empty-data failure above, is
                // replaced by the provider result. That result is returned as it is, even if it
                // also fails.
                if (!queryResult.isSuccess) {
                    queryResult = queryByProvider(projection)
                    DataSdkLog.debug(TAG, "actual_weather_query provider result is $queryResult")
                }
                return@runBlocking queryResult
            } catch (e: TimeoutCancellationException) {
                DataSdkLog.error(TAG, "actual_weather_query wait for timeout, then return null!")
            }

            // Reached only after the catch, because the try block returns on every other path.
            return@runBlocking QueryResult.queryTimeout("actual_weather")
        }
    }
}
