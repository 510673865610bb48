/*
 * Adapts the health SDK's query callbacks to a suspended coroutine, resuming it with a
 * QueryResult. A failure code becomes a failure result, and a list of data sets becomes a
 * one-column "step" cursor. Each path first checks that the coroutine's context is still active,
 * and only logs if it is not, so a cancelled caller is not resumed here.
 */
package app.health.steps

import android.database.MatrixCursor
import app.dataprovider.DataSdkLog
import app.dataprovider.safeResume
import com.heytap.databaseengine.apiv2.a_2
import com.heytap.databaseengine.apiv3.data.DataSet
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.isActive
import provider2.QueryResult

private const val TAG = "StepDataProvider"

internal class StepQueryCallback(private val continuation: CancellableContinuation<QueryResult>) :
    a_2<List<DataSet>> {
    override fun b(errorCode: Int) {
        if (!continuation.context.isActive) {
            DataSdkLog.info(TAG, "queryStepByHealthSdkSuspend onFailure: $errorCode and coroutine not active")
            return
        }
        DataSdkLog.error(TAG, "queryStepByHealthSdkSuspend onFailure: $errorCode")
        // The message carries the code, e.g. errorCode 5 gives "health sdk errorCode=5".
        continuation.safeResume(QueryResult.failure("health sdk errorCode=$errorCode"))
    }

    override fun a(result: List<DataSet>?) {
        if (!continuation.context.isActive) {
            DataSdkLog.info(TAG, "queryStepByHealthSdkSuspend onSuccess but coroutine not active")
            return
        }
        if (DataSdkLog.isEnabled()) {
            DataSdkLog.debug(TAG, "queryStepByHealthSdkSuspend dataSets=$result")
        }
        // Only the first data set is read: each point gives its value at the "step" element, and
        // mapNotNull drops null values.
        val values = result?.firstOrNull()?.dataPoints?.mapNotNull {
            val index = it.dataType.elements.indexOfFirst { element -> element.name == "step" }
            it.values[index]
        }
        if (DataSdkLog.isEnabled()) {
            DataSdkLog.debug(TAG, "queryStepByHealthSdkSuspend values=$values")
        }
        val cursor = MatrixCursor(arrayOf("step"), 1)
        // A null or empty result still yields a single row of 0, so the cursor is never empty;
        // values [1200, 340] instead give two rows.
        if (values.isNullOrEmpty()) {
            DataSdkLog.warn(TAG, "queryStepByHealthSdkSuspend data is empty!")
            cursor.addRow(arrayOf(0))
        } else {
            values.forEach { cursor.addRow(arrayOf(it.asInt())) }
        }
        continuation.safeResume(QueryResult.fromCursor(cursor))
    }
}
