/*
 * Turns the health SDK's reply into a QueryResult and resumes the coroutine that
 * HeartRateDataProvider suspended on. Both handlers first check the timeout scope. Once it is
 * inactive, the waiting side has already returned a timeout result, so nothing is resumed. A
 * successful reply yields one cursor row of min, max and current heart rate, while empty data or
 * an error code yields a failure result.
 */
package app.health.steps

import android.database.MatrixCursor
import app.dataprovider.DataSdkLog
import app.dataprovider.safeResume
import com.heytap.databaseengine.apiv3.data.DataSet
import com.heytap.databaseengine.apiv3.data.Element
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import provider2.QueryResult

class HeartRateReadCallback(private val scope: CoroutineScope, private val cont: CancellableContinuation<QueryResult?>) : com.heytap.databaseengine.apiv2.a_2<List<DataSet>> {
    override fun b(errorCode: Int) {
        // An inactive scope means withTimeout already expired, so the error is only logged.
        if (!scope.isActive) {
            DataSdkLog.error("HeartRateDataProvider", "queryHeartRateByHealthSdk onFailure and timeout, errorCode=$errorCode")
        } else {
            DataSdkLog.error("HeartRateDataProvider", "queryHeartRateByHealthSdk onFailure, errorCode=$errorCode")
            cont.safeResume(QueryResult.generic("queryHeartRateByHealthSdk errorCode=$errorCode"))
        }
    }

    override fun a(dataSets: List<DataSet>?) {
        if (!scope.isActive) {
            DataSdkLog.warn("HeartRateDataProvider", "queryHeartRateByHealthSdk is onSuccess, but isActive is false!")
            return
        }
        // Only the first data set and its first data point are read; any later ones are ignored.
        if (dataSets != null && dataSets.isNotEmpty()) {
            val dataPoints = dataSets[0].dataPoints
            if (dataPoints != null && dataPoints.isNotEmpty()) {
                val dataTypeElements: List<Element?> = dataPoints[0].dataType.elements
                val values = dataPoints[0].values
                var averageIndex = -1
                var maxIndex = -1
                var minIndex = -1
                // Records the first index of each wanted element name. For example, names
                // [average, max, min] give indices 0, 1 and 2, and a repeated name keeps its first
                // position.
                for (i in dataTypeElements.indices) {
                    val name = dataTypeElements[i]!!.name
                    if ("average" == name && averageIndex == -1) {
                        averageIndex = i
                    }
                    if ("max" == name && maxIndex == -1) {
                        maxIndex = i
                    }
                    if ("min" == name && minIndex == -1) {
                        minIndex = i
                    }
                }
                // A name absent from the data type leaves its index at -1, and that value is
                // reported as 0f. The average is what gets published as the current heart rate.
                val current = if (averageIndex != -1) values[averageIndex]!!.asFloat() else 0f
                val max = if (maxIndex != -1) values[maxIndex]!!.asFloat() else 0f
                val min = if (minIndex != -1) values[minIndex]!!.asFloat() else 0f
                val cursor = MatrixCursor(arrayOf<String?>(
                    HeartRateDataProvider.KEY_HEART_RATE_MIN,
                    HeartRateDataProvider.KEY_HEART_RATE_MAX,
                    HeartRateDataProvider.KEY_HEART_RATE_CURRENT
                ), 1)
                // Row values follow the column order min, max, current.
                cursor.addRow(arrayOf<Any?>(min, max, current))
                cont.safeResume(QueryResult.fromCursor(cursor))
                return
            }
            DataSdkLog.warn("HeartRateDataProvider", "queryHeartRateByHealthSdk data is empty! dataPoints=$dataPoints")
            cont.safeResume(QueryResult.failure())
            return
        }
        DataSdkLog.warn("HeartRateDataProvider", "queryHeartRateByHealthSdk data is empty! dataSets=$dataSets")
        cont.safeResume(QueryResult.failure())
    }
}
