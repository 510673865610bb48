/*
 * Returns the followed-city record for the "current" condition, which defaults to "1", by querying
 * the weather service's attent_city table. A successful lookup is stored as a single CityInfo in a
 * TimedCache built with timeoutMillis. Later queries with the same "current" value are answered
 * from a one-row cursor rebuilt from that entry. The cache check, remote query and cache update
 * all run inside one synchronized block on the cache.
 */
package app.weather

import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import app.dataprovider.DataProviderUtils
import app.dataprovider.DataSdkLog
import app.dataprovider.SelectionParser
import app.dataprovider.TimedCache
import provider2.ContextHolder
import provider2.QueryResult

class WeatherCityDataProvider(
    context: Context,
    timeoutMillis: Long = 30000L
) : ContextHolder(context) {

    companion object {
        private val CITY_COLUMNS = arrayOf("_id", "city_name", "city_name_en", "city_name_tw")

        /**
         * Copy of the first result row, plus the "current" value it was fetched for, which the
         * cache hit check compares.
         */
        data class CityInfo(
            var current: String? = null,
            var cityId: Int = 0,
            var cityName : String? = null,
            var cityNameEn : String? = null,
            var cityNameTw : String? = null
        )
    }

    private val cityInfoCache = TimedCache<CityInfo>(timeoutMillis)

    /**
     * Reads only the first row, mapping columns by name; null column names and unknown columns are
     * skipped. It moves the cursor to its first row, and query then returns that same cursor.
     */
    private fun toCityInfo(cursor: Cursor?, current: String): CityInfo? {
        val msg = when {
            cursor == null -> "toCityInfo failed! cursor is null"
            // This branch returns the filled CityInfo directly, so only the null and empty cases
            // reach the warning and return null.
            cursor.moveToFirst() -> {
                return CityInfo().also { info ->
                    info.current = current
                    for (i in 0 until cursor.columnCount) {
                        when(cursor.getColumnName(i) ?: continue) {
                            "_id" -> info.cityId = cursor.getInt(i)
                            "city_name" -> info.cityName = cursor.getString(i)
                            "city_name_en" -> info.cityNameEn = cursor.getString(i)
                            "city_name_tw" -> info.cityNameTw = cursor.getString(i)
                        }
                    }
                }
            }
            else -> "toCityInfo failed! cursor is empty!"
        }
        DataSdkLog.warn("WeatherCityDataProvider", msg)
        return null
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
        val current = parser.getCondition("current") ?: "1"

        // Holding the lock across check, query and put means a second concurrent caller waits and
        // then sees the entry the first one stored.
        synchronized(cityInfoCache) {
            val cachedInfo = cityInfoCache.get()
            // A cached entry for current "1" does not answer a query for current "0"; that goes to
            // the provider and replaces the entry if it returns a row.
            if (cachedInfo != null && cachedInfo.current == current) {
                // use cached city info
                val result = MatrixCursor(CITY_COLUMNS, 1)
                result.addRow(arrayOf(cachedInfo.cityId, cachedInfo.cityName, cachedInfo.cityNameEn, cachedInfo.cityNameTw))
                DataSdkLog.debug("WeatherCityDataProvider", "query city info from cache! info=$cachedInfo")
                return QueryResult.fromCursor(result)
            }
            val cursor = context.contentResolver.query(
                Uri.parse("content://com.valberen.weather.service.provider.data/attent_city"),
                CITY_COLUMNS,
                "current=?",
                arrayOf(current),
                null
            )
            // cache city info
            toCityInfo(cursor, current)?.let {
                // The cache is only written when the cursor had at least one row, so empty results
                // are always re-queried.
                cityInfoCache.put(it)
            }
            return QueryResult.fromCursor(cursor)
        }
    }
}
