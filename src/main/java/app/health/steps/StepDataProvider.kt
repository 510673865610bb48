/*
 * Returns today's step rows, trying the system step content provider first and falling back to the
 * health SDK when that yields nothing or throws. The provider path sends a JSON query through
 * ContentResolver.call and parses a JSON array reply. The SDK path runs under runBlocking with a
 * configurable timeout, five seconds by default.
 */
package app.health.steps

import android.content.Context
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import app.dataprovider.DataSdkLog
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import provider2.ContextHolder
import provider2.QueryResult
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 步数数据获取
 */
class StepDataProvider(
    context: Context,
    private val timeoutMs: Long = 5000L
) : ContextHolder(context) {

    companion object {
        private const val TAG = "StepDataProvider"

        const val KEY_STEP = "step"

        private const val STEP_PROVIDER_URI = "content://com.oplus.healthservice.stepprovider/day_statistic"
        private const val METHOD_CALL_DAY = "method_call_by_assistantscreen_and_health_from_table_day_step_data"
    }

    /**
     * Each JSON object in the reply adds one row whose step column holds its offset value, or 0
     * when that key is absent; entries that are not objects are skipped. A null reply or any
     * exception, JSON parse errors included, falls through to the SDK query below.
     */
    override fun query(projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): QueryResult {
        try {
            val data = queryStepData()
            if (data != null) {
                val cursor = MatrixCursor(arrayOf(KEY_STEP), 1)
                val len = data.length()
                for (i in 0..<len) {
                    val item: JSONObject? = data.optJSONObject(i)
                    if (item != null) {
                        cursor.addRow(arrayOf(item.optInt("offset")))
                    }
                }
                return QueryResult.fromCursor(cursor)
            }
        } catch (e: Exception) {
            DataSdkLog.error(TAG, "query step by provider failed! ${e.message}")
        }
        return runBlocking {
            try {
                // On timeout the caller gets a timeout result for step instead of waiting further.
                withTimeout(timeoutMs) { queryStepByHealthSdkSuspend(this@StepDataProvider) }
            } catch (e: TimeoutCancellationException) {
                DataSdkLog.error(TAG, "query step wait for timeout, then return null!")
                QueryResult.queryTimeout("step")
            }
        }
    }

    @Throws(JSONException::class)
    private fun queryStepData(): JSONArray? {
        // The request names the provider table and filters rows to the current day_date, which is
        // passed as a selection argument.
        val request = JSONObject()
            .put("uri", STEP_PROVIDER_URI)
            .put("selection", "day_date=?")
            .put("selectionArgs", JSONArray().put(todayDate))
        val params = Bundle()
        params.putString("query_data", request.toString())
        val results = context.contentResolver.call(
            Uri.parse(STEP_PROVIDER_URI),
            METHOD_CALL_DAY,
            "",
            params
        )
        if (results != null) {
            // A reply string that is not a JSON array makes the JSONArray constructor below throw
            // JSONException, which query catches.
            val stepData = results.getString("query_result_from_table_day_step_data")
            if (DataSdkLog.isEnabled()) {
                DataSdkLog.debug(TAG, "queryStepByProvider stepData=$stepData")
            }
            val array = JSONArray(stepData)
            val length = array.length()
            // An empty array is reported as null, so query takes the SDK path.
            if (length > 0) {
                return array
            }
            DataSdkLog.debug(TAG, "getStepData results is empty!")
        } else {
            DataSdkLog.error(TAG, "getStepData results is null!")
        }
        return null
    }

    private val todayDate: String
        /**
         * 获取今天的日期（YYYY-MM-DD字符串）
         */
        get() {
            // Built anew on every access with the default locale and time zone, so it follows the
            // current device clock.
            return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        }
}
