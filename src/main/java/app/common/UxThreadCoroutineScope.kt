package app.common

import android.os.Process
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/**
 * Same steps as UIFirstUtil.uxThreadCoroutineScope; the returned Deferred is the only handle (awaitAll
 * rethrows a failure of block). The key thread and UX state are released, and the worker's name and
 * priority restored, even if block throws.
 */
fun uxThreadCoroutineScope(block: suspend CoroutineScope.() -> Unit) =
    CoroutineScope(Dispatchers.Default).async {
        val thread = Thread.currentThread()
        val oldName = thread.name
        val keyTid = Process.myTid()
        val oldPriority = Process.getThreadPriority(keyTid)
        thread.name = "UIThread"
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
        try {
            block()
        } finally {
            UIFirstUtil.unSetUIFirstUxState(Process.myPid(), keyTid, 5012)
            UIFirstUtil.removeKeyThread2(keyTid, 5012)
            thread.name = oldName
            Process.setThreadPriority(keyTid, oldPriority)
        }
    }
