/*
 * Helpers around data-provider queries. They turn a selection and its args into a day-range
 * argument array, map a QueryResult code to an error key, serialise a query and its outcome into a
 * JSON string for statistics, and recognise the followed-city and daily-forecast URIs. Every
 * member is a stateless JvmStatic function, so calls need no particular order. getDateIndex hands
 * parsing to SelectionParser and range building to TimeUtils.dayRange.
 */
package app.display2

import android.net.Uri
import app.dataprovider.DataProviderUtils
import app.dataprovider.SelectionParser
import app.dataprovider.TimeUtils
import com.heytap.widgetengine.util.WeLog
import org.json.JSONObject
import provider2.QueryResult

/**
 * DataProvider 相关工具。
 */
object DataProviderUtil {

    /**
     * 当前城市查询条件；传入的条件不参与拼接，固定为 current=1。
     */
    @JvmStatic
    fun buildCurrentCityQuery(
        selection: String?,
        selectionArgs: Array<String>?,
    ): Pair<String, Array<String>> = "current=?" to arrayOf("1")

    /**
     * 从 selection 或 selectionArgs 解析日期/天气下标（date/weather_index），换算为查询参数。
     *
     * 日期（date）优先于天气下标（weather_index）；缺省为 0。
     * 如果日期为-1001，表示拿的是默认值，所以也要设置为 0。
     *
     * @param selection   查询条件，格式如 "date=? AND other=?"
     * @param selectionArgs 与 selection 中的 ? 按序对应的参数数组
     * @return [TimeUtils.dayRange] 按日期下标生成的参数数组
     */
    @JvmStatic
    fun getDateIndex(
        selection: String?,
        selectionArgs: Array<String>?,
    ): Array<String> {
        val parser = SelectionParser(selection, selectionArgs)
        // The weather_index lookup runs only when getCondition returns null for date, so with both
        // conditions present the date value is used.
        val raw = parser.getCondition("date") ?: parser.getCondition("weather_index")
        // A missing or non-numeric value such as "abc" becomes 0, so dayRange always receives an
        // Int.
        val dateValue = raw?.toIntOrNull() ?: 0
        val result =
            if (dateValue == -1001) {
                WeLog.warn("DataProviderUtil", "where = $selection set dateValue = default 0 ")
                0
            } else {
                dateValue
            }
        return TimeUtils.dayRange(result)
    }

    /**
     * Codes 1001 to 1006 each map to their own key; any other code, including 0 or -1, falls
     * through to the generic exception key.
     */
    @JvmStatic
    fun QueryResult.getErrorKey(): String =
        when (code) {
            1001 -> "dataprovider_data_empty"
            1002 -> "dataprovider_invalid_uri"
            1003 -> "dataprovider_not_support"
            1004 -> "dataprovider_no_permission"
            1005 -> "dataprovider_invalid_selection"
            1006 -> "dataprovider_timeout"
            else -> "dataprovider_exception"
        }

    /**
     * 将查询参数与结果码、信息序列化为 queryResult JSON 字符串，用于统计埋点。
     */
    @JvmStatic
    fun queryToJson(
        uri: String,
        projection: Array<String>? = null,
        selection: String? = null,
        selectionArgs: Array<String>? = null,
        order: String? = null,
        queryCode: Int = -1,
        errorMessage: String? = null,
    ): String {
        val jsonObject = JSONObject()
        val map = mutableMapOf<String, Any?>()
        map["uri"] = uri
        // Arrays are flattened with contentToString, so arrayOf("a", "b") is stored as the string
        // "[a, b]" rather than as a JSON array.
        map["columns"] = projection?.contentToString()
        map["where"] = selection
        map["args"] = selectionArgs?.contentToString()
        map["order,"] = order
        map["code"] = queryCode
        map["msg"] = errorMessage
        // The fields are nested under one queryResult key, giving output shaped like
        // {"queryResult":{"uri":...,"code":-1,...}} when only uri is passed.
        jsonObject.put("queryResult", JSONObject(map))
        return jsonObject.toString()
    }

    /**
     * True only when the last path segment is attent_city and the authority equals one of the
     * three listed strings; the same segment under any other authority returns false.
     */
    @JvmStatic
    fun isAttentCityUri(uri: Uri): Boolean =
        "attent_city" == uri.lastPathSegment &&
            (
                "com.coloros.weather.service.provider.data" == uri.authority ||
                    "com.valberen.weather.service.provider.data" == uri.authority ||
                    "com.oppo.weather.provider.data" == uri.authority
            )

    /**
     * Unlike isAttentCityUri, the authority check here is left to
     * DataProviderUtils.isDataProviderUri before the daily_forecast segment is matched.
     */
    @JvmStatic
    fun isForecastUri(uri: Uri): Boolean =
        DataProviderUtils.isDataProviderUri(uri) && "daily_forecast" == uri.lastPathSegment
}
