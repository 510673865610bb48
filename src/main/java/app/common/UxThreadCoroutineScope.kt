package app.common

import android.os.Process
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/**
 * Same steps as UIFirstUtil.uxThreadCoroutineScope; the returned Deferred is the only handle (awaitAll
 * rethrows a failure of block), and removal is skipped if block throws.
 */
fun uxThreadCoroutineScope(block: suspend CoroutineScope.() -> Unit) =
    CoroutineScope(Dispatchers.Default).async {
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
