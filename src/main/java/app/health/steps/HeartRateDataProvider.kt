/*
 * Answers a provider query with the last hour of heart rate readings from the health SDK, blocking
 * the calling thread until a callback delivers a result or five seconds pass. query delegates to a
 * blocking wrapper. The wrapper runs the suspending request inside withTimeout and hands that
 * timeout scope to HeartRateReadCallback, so a late callback can see that the wait was cancelled.
 */
package app.health.steps

import android.content.Context
import app.dataprovider.DataSdkLog
import com.heytap.databaseengine.apiv3.DataReadRequest
import com.heytap.databaseengine.apiv3.data.DataType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import provider2.ContextHolder
import provider2.QueryResult

/**
 * 获取心率数据
 */
class HeartRateDataProvider(context: Context) : ContextHolder(context) {

    /**
     * Column names of the one-row cursor that HeartRateReadCallback builds.
     */
    companion object {
        // 心率数据
        const val KEY_HEART_RATE_MIN = "heart_rate_min"
        const val KEY_HEART_RATE_MAX = "heart_rate_max"
        const val KEY_HEART_RATE_CURRENT = "heart_rate_current"
    }

    override fun query(projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): QueryResult {
        // A null result from the SDK path becomes a failure result, so callers never receive null.
        return queryHeartRateSdk() ?: QueryResult.failure()
    }

    private fun queryHeartRateSdk(): QueryResult? {
        return runBlocking {
            try {
                // Five seconds bound the wait; when it expires, this scope is cancelled and the
                // callback stops resuming.
                withTimeout(5000L) {
                    queryHeartRateSdkSuspend(this)
                }
            } catch (e: TimeoutCancellationException) {
                DataSdkLog.debug("HeartRateDataProvider", "queryHearRateByHealthSdk wait for timeout, then return null!")
                QueryResult.queryTimeout("heart_rate")
            }
        }
    }

    private suspend fun queryHeartRateSdkSuspend(scope: CoroutineScope): QueryResult? {
        return suspendCancellableCoroutine { cont ->
            // 初始化心率读取SDK
            com.heytap.databaseengine.a_2.c(context.applicationContext)
            val endTime = System.currentTimeMillis()
            // 60 * 60 * 1000 = 3,600,000 ms, so the window starts one hour before now.
            val startTime = endTime - 60 * 60 * 1000
            val request: DataReadRequest = DataReadRequest.b_2()
                .e(DataType.TYPE_HEART_RATE_COUNT)
                .f(startTime, endTime)
                .d()
            com.heytap.databaseengine.a_2.b().a().a(request, HeartRateReadCallback(scope, cont))
        }
    }
}
