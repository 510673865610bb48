/*
 * Answers a query for one living-index category: after the permission and service-support checks,
 * it reads the "pos" condition and blocks on WeatherServiceManager's cached weather query. An
 * anonymous WeatherConverter turns the returned data into a cursor. Only list items whose name is
 * one of the names mapped to "pos" become rows. Missing data, an unknown "pos" and a timeout each
 * end in their own QueryResult rather than an exception.
 */
package app.weather

import android.content.Context
import android.database.MatrixCursor
import app.dataprovider.DataProviderUtils
import app.dataprovider.DataSdkLog
import app.dataprovider.SelectionParser
import app.dataprovider.WeatherServiceUtils
import com.oplus.weatherservicesdk.model.DeepThinkerWeatherData
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import provider2.ContextHolder
import provider2.QueryResult

/**
 * timeoutMillis is handed unchanged to queryWeatherDataAndCache; a timeout there surfaces as
 * TimeoutCancellationException in query.
 */
class LivingIndexDataProvider(
    context: Context,
    private val timeoutMillis: Long = 5000L
) : ContextHolder(context) {

    companion object {
        /**
         * Order must match the addRow call in convert: timestamp, item name, description, level,
         * then the requested pos.
         */
        private val COLUMNS = arrayOf("date", "name", "description", "level", "pos")

        /**
         * Keys are the accepted "pos" values and values are the item names that match them. An
         * item named "UV Index" is selected for pos "4". A key with two names can produce two rows
         * when the list holds both.
         */
        private val INDEX_NAMES = mapOf(
            "1" to arrayOf("运动指数", "Running Weather Index"),
            "2" to arrayOf("洗车指数", "Car Wash Index"),
            "3" to arrayOf("化妆指数", "Dry Skin Index"),
            "4" to arrayOf("防晒指数", "UV Index"),
            "5" to arrayOf("旅游指数", "Leisure Travel Index"),
            "6" to arrayOf("穿衣指数"),
            "7" to arrayOf("交通指数", "Driving Difficulty Index"),
            "8" to arrayOf("感冒指数"),
            "9" to arrayOf("钓鱼指数"),
            "10" to arrayOf("晨练指数"),
            "11" to arrayOf("Pollen Index"),
            "12" to arrayOf("Mosquito Activity Index")
        )
    }

    override fun query(
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): QueryResult {
        if (!DataProviderUtils.hasWeatherServicePermission(context)) {
            DataSdkLog.warn("LivingIndexDataProvider", "living_index_query weather service is disabled!")
            return QueryResult.noPermission("com.oplus.dataprovider.permission.WEATHER_SERVICE")
        }
        if (!WeatherServiceUtils.isDeepThinkerSupported(context)) {
            DataSdkLog.warn("LivingIndexDataProvider", "living_index_query weather service not support deepthinker!")
            return QueryResult.generic("not support living index data!")
        }

        // pos defaults to "1" when no "pos" condition is given. An unknown value is only rejected
        // inside convert, after the service has already been called.
        val parser = SelectionParser(selection, selectionArgs)
        val pos = parser.getCondition("pos") ?: "1"

        // runBlocking holds the calling thread until the service call returns or its timeout
        // cancels it.
        return runBlocking {
            try {
                WeatherServiceManager.getOrCreate(context).queryWeatherDataAndCache(
                    timeoutMillis,
                    object : WeatherConverter {
                        override fun convert(data: DeepThinkerWeatherData?): QueryResult {
                            // Null data or an empty index list fails before pos is even looked up.
                            if (data == null || data.lifeIndexDataList.isNullOrEmpty()) {
                                return QueryResult.failure("data is empty!")
                            } else {
                                val names = INDEX_NAMES[pos]
                                DataSdkLog.debug("LivingIndexDataProvider", "living_index_query pos=$pos names=$names data=$data")
                                if (names == null) {
                                    return QueryResult.invalidSelection(selection, selectionArgs)
                                } else {
                                    // The capacity of 1 is only an initial size. If no item name
                                    // matches, an empty cursor is returned, not a failure.
                                    val result = MatrixCursor(COLUMNS, 1)
                                    // Every row gets the same value, the time of this query, in
                                    // the "date" column.
                                    val time = System.currentTimeMillis()
                                    for (item in data.lifeIndexDataList) {
                                        if (names.contains(item.name)) {
                                            result.addRow(arrayOf(time, item.name, item.desc, item.level, pos))
                                        }
                                    }
                                    return QueryResult.fromCursor(result)
                                }
                            }
                        }
                    }
                )
            } catch (e: TimeoutCancellationException) {
                // Only timeout cancellation is turned into a queryTimeout result; other exceptions
                // from the service call propagate out of runBlocking.
                DataSdkLog.error("LivingIndexDataProvider", "living_index_query wait for timeout, then return null!")
                QueryResult.queryTimeout("living_index")
            }
        }
    }

}
