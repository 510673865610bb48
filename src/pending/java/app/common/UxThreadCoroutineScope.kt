package app.common

import android.os.Process
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Same steps as UIFirstUtil.uxThreadCoroutineScope; the returned Job is the only handle, and
 * removal is skipped if block throws.
 */
fun uxThreadCoroutineScope(block: suspend CoroutineScope.() -> Unit) =
    CoroutineScope(Dispatchers.Default).launch {
        Thread.currentThread().name = "UIThread"
        UIFirstUtil.reportKeyThread2(
            Process.myTid(),
            "UIThread",
            5012
        )
        UIFirstUtil.setLiveUxState(
            Process.myPid(),
            Process.myTid(),
            5012
        )
        block()
        UIFirstUtil.removeKeyThread2(Process.myTid(), 5012)
    }
