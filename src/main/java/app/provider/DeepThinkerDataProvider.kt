package app.provider

import android.content.Context
import android.net.Uri
import app.dataprovider.DataProviderUtils
import app.dataprovider.DataSdkLog
import provider.DataProviderManager
import provider2.ContextHolder
import provider2.QueryResult

class DeepThinkerDataProvider(context: Context, uri: Uri) : ContextHolder(context) {

    /**
     * Normalized once at construction; every routing decision and fallback message reads this
     * value.
     */
    private var uri: Uri = DataProviderUtils.normalizeUri(uri)

    private fun queryFallback(): QueryResult {
        // Shared result for every unmatched route, so callers see one failure shape whichever
        // level failed.
        return QueryResult.providerNotFound(uri.toString())
    }

    private fun queryCalendar(projection: Array<out String>?,
                              selection: String?,
                              selectionArgs: Array<out String>?,
                              sortOrder: String?): QueryResult {
        val queryFunc: String? = uri.getQueryParameter("query_func")
        val targetUri: String = when (queryFunc) {
            "lunar" -> "content://data_provider/lunar"
            "solar_term" -> "content://data_provider/solar_term"
            "off_day" -> "content://data_provider/holiday"
            "next_event" -> "content://data_provider/schedule"
            else -> return queryFallback()
        }
        return queryProvider(targetUri, projection, selection, selectionArgs, sortOrder)
    }

    private fun queryDevice(projection: Array<out String>?,
                            selection: String?,
                            selectionArgs: Array<out String>?,
                            sortOrder: String?): QueryResult {
        // Only two functions are mapped here; anything else, including no parameter, gets
        // providerNotFound.
        val queryFunc: String? = uri.getQueryParameter("query_func")
        val targetUri: String = when (queryFunc) {
            "total_unlock_times" -> "content://data_provider/unlock"
            "total_use_duration" -> "content://data_provider/usage"
            else -> return queryFallback()
        }
        return queryProvider(targetUri, projection, selection, selectionArgs, sortOrder)
    }

    private fun queryHealth(projection: Array<out String>?,
                            selection: String?,
                            selectionArgs: Array<out String>?,
                            sortOrder: String?): QueryResult {
        val queryFunc: String? = uri.getQueryParameter("query_func")
        val targetUri: String = when (queryFunc) {
            "step" -> "content://data_provider/step"
            "heart_rate" -> "content://data_provider/heart_rate"
            else -> return queryFallback()
        }
        return queryProvider(targetUri, projection, selection, selectionArgs, sortOrder)
    }

    /**
     * The uri parameter is the target address string and shadows the field; the field is not
     * consulted here.
     */
    private fun queryProvider(uri: String,
                              projection: Array<out String>?,
                              selection: String?,
                              selectionArgs: Array<out String>?,
                              sortOrder: String?): QueryResult {
        return DataProviderManager.getOrCreate(context).query(uri, projection, selection, selectionArgs, sortOrder)
    }

    override fun query(projection: Array<out String>?,
                       selection: String?,
                       selectionArgs: Array<out String>?,
                       sortOrder: String?): QueryResult {
        // lastPathSegment excludes the query string, so "…/device?query_func=step" yields
        // "device", and step then fails within queryDevice.
        val type: String? = uri.lastPathSegment
        if (type.isNullOrEmpty()) {
            return QueryResult.invalidUri(uri.toString())
        }
        DataSdkLog.debug("DeepThinkerDataProvider", "query type=$type uri=$uri")
        // Communication, weather, living-index and location routes ignore query_func and map
        // straight to one address each.
        return when (type) {
            "device" -> queryDevice(projection, selection, selectionArgs, sortOrder)
            "health" -> queryHealth(projection, selection, selectionArgs, sortOrder)
            "communication" -> queryProvider(
                    "content://data_provider/communication",
                    projection, selection, selectionArgs, sortOrder)
            "calendar" -> queryCalendar(projection, selection, selectionArgs, sortOrder)
            "daily_forecast" -> queryProvider(
                    "content://data_provider/daily_forecast",
                    projection, selection, selectionArgs, sortOrder)
            "actual_weather" -> queryProvider(
                    "content://data_provider/actual_weather",
                    projection, selection, selectionArgs, sortOrder)
            "living_index" -> queryProvider(
                    "content://data_provider/living_index",
                    projection, selection, selectionArgs, sortOrder)
            "location" -> queryProvider(
                    "content://data_provider/location",
                    projection, selection, selectionArgs, sortOrder)
            else -> queryFallback()
        }
    }

    companion object
}
