package app.health.steps

import app.dataprovider.TimeUtils
import com.heytap.databaseengine.a_2
import com.heytap.databaseengine.apiv3.DataReadRequest
import com.heytap.databaseengine.apiv3.data.DataType
import kotlinx.coroutines.suspendCancellableCoroutine
import provider2.ContextHolder
import provider2.QueryResult

/**
 * Queries the step count from the health SDK and returns it as a cursor result.
 */
internal suspend fun queryStepByHealthSdkSuspend(provider: ContextHolder): QueryResult {
    // Suspends until StepQueryCallback resumes it with either a success cursor or a failure
    // result.
    return suspendCancellableCoroutine { continuation ->
        a_2.c(provider.context)
        val request = DataReadRequest.b_2()
            .e(DataType.TYPE_DAILY_ACTIVITY_COUNT)
            .f(TimeUtils.todayStartMillis(), System.currentTimeMillis()).d()
        a_2.b().a().a(request, StepQueryCallback(continuation))
    }
}
