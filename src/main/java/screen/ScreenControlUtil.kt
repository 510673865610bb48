/*
 * Keeps process-wide state for two controls: asking a system service to delay freezing the
 * process, and setting the keyguard screen state from a main-thread coroutine. init must supply a
 * context before requestFreezeDelay or cancelFreezeTask do anything, and release undoes
 * everything. The listener stores the request id the service reports in delayInfo, and
 * cancelFreezeTask cancels with that id and then resets it to -1. Both freeze calls return early
 * on SDK levels up to UPSIDE_DOWN_CAKE.
 */
package screen

import android.content.Context
import android.os.Build
import app.common.LogUtils
import com.oplus.keyguard.KeyguardStyleManager
import com.oplus.osense.OsenseResEventClient
import com.oplus.osense.task.FreezeDelayCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object ScreenControlUtil {

    private const val TAG = "ScreenControlUtil"

    /**
     * Created only above UPSIDE_DOWN_CAKE, so on older SDKs it is null, matching the early returns
     * in the freeze methods.
     */
    private val freezeCallback = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        FreezeDelayListener()
    } else null

    private var appContext: Context? = null

    @JvmStatic
    var keyguardStyleManager: KeyguardStyleManager? = null

    @JvmStatic
    var dozeJob: Job? = null

    class FreezeDelayListener : FreezeDelayCallback() {

        /**
         * -1 means no delay is recorded. delayInfo sets it, cancelFreezeTask resets it, and
         * cancelInfo leaves it unchanged.
         */
        var requestId = -1

        override fun cancelInfo(requestId: Int, resultCode: Int) {
            super.cancelInfo(requestId, resultCode)
            LogUtils.debug(TAG, "cancelInfo -> requestId $requestId, resultCode: $resultCode")
        }

        override fun delayInfo(requestId: Int, delayTime: Long, resultCode: Int) {
            super.delayInfo(requestId, delayTime, resultCode)
            LogUtils.debug(TAG, "delayInfo -> requestId $requestId, delayTime: $delayTime, resultCode: $resultCode")
            this.requestId = requestId
        }

    }

    @JvmStatic
    fun cancelFreezeTask() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return

        val callback = freezeCallback
        val context = appContext

        // If delayInfo never ran, requestId is still -1 and is passed on as it is.
        if (callback == null || context == null) return

        LogUtils.debug(TAG, "cancelFreezeTask -> ${callback.requestId}")
        OsenseResEventClient.getInstance().cancelFreezeDelay(context, callback.requestId)
        callback.requestId = -1
    }

    @JvmStatic
    fun init(context: Context) {
        appContext = context
    }

    @JvmStatic
    fun release() {
        // The freeze delay is cancelled before appContext is cleared, because cancelFreezeTask
        // returns early once the context is null.
        cancelFreezeTask()
        dozeJob?.cancel()
        dozeJob = null
        appContext = null
    }

    @JvmStatic
    fun requestFreezeDelay() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return

        val callback = freezeCallback ?: return
        val context = appContext ?: return

        // The same listener serves every request, so only the latest id reported through delayInfo
        // is kept.
        OsenseResEventClient.getInstance()
            .requestFreezeDelay(context, "SuperWallpaper Aod deburn Animation", callback)
    }

    @JvmStatic
    fun stateToDoze(duration: Float) {
        // With no manager set, the method logs and returns, and any dozeJob already running is
        // left alone.
        if (keyguardStyleManager == null) {
            LogUtils.error(TAG, "oplusKeyguardStyleManager is null, return")
            return
        }
        // A new call cancels the previous job, so only the latest request goes on to set the
        // state.
        dozeJob?.cancel()
        dozeJob = CoroutineScope(Dispatchers.Main).launch {
            // toInt truncates the duration toward zero; for example, 1.9f becomes 1.
            keyguardStyleManager?.setScreenState(
                3,
                duration.toInt()
            )
            // Dispatchers.Main posts the block rather than running it inline, so dozeJob already
            // points at this job here; these lines clear the field once setScreenState returns.
            dozeJob?.cancel()
            dozeJob = null
        }
    }


}
