/*
 * Adds presence checks and JSON export for WidgetResInfo. Resource id and calendar info count as
 * present only when non-empty, and calendar info also must not be the literal "{}". A list
 * serialises to a JSON array string.
 */
package app.widget3

import android.text.TextUtils
import com.heytap.widgetengine.home.model.WidgetResInfo
import com.heytap.widgetengine.util.WeLog
import org.json.JSONArray
import org.json.JSONObject

fun WidgetResInfo.hasResId(): Boolean {
    return !TextUtils.isEmpty(resId)
}

fun WidgetResInfo.hasCalendarInfo(): Boolean {
    return !TextUtils.isEmpty(calendarInfo) && calendarInfo != "{}"
}

fun String?.isValidCalendar(): Boolean {
    return !TextUtils.isEmpty(this) && this != "{}"
}
fun List<WidgetResInfo>.toWidgetResJson(): String {
    val jsonArray = JSONArray()
    try {
        // If building any object throws, the catch keeps the objects already added and drops the
        // rest, so the array can be partial.
        this.forEach {
            val de = JSONObject().apply {
                put("widgetId", it.widgetId)
                put("res_id", it.resId)
                put("res_type", it.resType)
                put("res_packagename", it.resUuid)
                put("res_applied_style", it.resApplyStyle)
                put("entry_name", it.widgetZipEntryName)
                put("calendarInfo", it.calendarInfo)
                put("img_id", it.imgId)
                put("in_server_database", it.isInServerDataBase)
            }
            jsonArray.put(de)
        }
    } catch (e: Exception) {
        WeLog.warn(
            "WidgetResInfo",
            "requestGetAppliedWidgetInfo or requestGetAppliedCalendarInfo formatJson  catch e = $e"
        )
    }
    // An empty list gives "[]".
    return jsonArray.toString()
}
