/*
 * Raises and later restores the scheduling treatment of chosen threads, picking one of two system
 * back ends at each call. When isUahEnabled is true, the work goes through OsenseResClient
 * key-thread and resource calls; otherwise UX values are written directly through
 * OplusUIFirstManager. Boosting is reportKeyThread2 followed by setLiveUxState, and undoing is
 * unSetUIFirstUxState then removeKeyThread2, with the same eventId on both sides. Every public
 * entry point returns at once on API 33 (TIRAMISU) or lower.
 */
package app.common

import android.os.Build
import android.os.Bundle
import android.os.Process
import app.info.ApplicationUtil
import com.oplus.osense.OsenseResClient
import com.oplus.uifirst.OplusUIFirstManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.file.OplusSdkVersion

object UIFirstUtil {
    /**
     * Read once when the object initialises, so later property changes aren't seen.
     */
    private val uaFirstEnabled = SysApiCompat.getBoolProperty("ro.oplus.osense.uaf_enable")

    /**
     * 是否通过OsenseResClient处理关键线程, 否则直接使用OplusUIFirstManager
     */
    @JvmStatic
    val isUahEnabled: Boolean
        get() {
            // SDK level 37 or above short-circuits the check, so the property only matters below
            // that.
            if (OplusSdkVersion.getSdkVersion() >= 37) {
                return true
            }
            return uaFirstEnabled
        }

    /**
     * 移除关键线程
     * @param tid 线程id
     */
    @JvmStatic
    fun removeKeyThread2(tid: Int?, eventId: Int) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
            return
        }
        // A null tid makes this a no-op. When isUahEnabled is false, nothing is removed, since the
        // direct back end has no key-thread step.
        tid?.let {
            val enable = isUahEnabled
            LogUtils.debug(
                "UIFirstUtil",
                "removeKeyThread, uahEnable：$enable, tid:$tid, eventId:$eventId"
            )
            if (enable) {
                OsenseResClient.get(UIFirstUtil::class.java).removeKeyThread(it, Bundle())
            }
        }
    }

    @JvmStatic
    fun removeKeyThreads(vararg tidArray: Int) {
        // -1 marks an absent thread and is skipped. Every removal uses event 5012, matching the
        // boost calls in this object.
        tidArray.forEach { tid ->
            if (tid != -1) {
                LogUtils.debug("UIFirstUtil", "removeKeyThread tid: $tid")
                removeKeyThread2(tid, 5012)
            }
        }
    }

    /**
     * 提升当前线程优先级并上报关键线程
     * @param tid 线程id
     */
    @JvmStatic
    fun reportKeyThread2(tid: Int?, threadName: String?, eventId: Int) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
            return
        }
        // This raises the calling thread, not tid, and it runs even when tid is null or the flag
        // is off. Callers pass the current thread's tid so the two agree.
        Process.setThreadPriority(-20)
        tid?.let {
            val enable = isUahEnabled
            LogUtils.debug("UIFirstUtil", "reportKeyThread, uahEnable：$enable, tid:$tid, eventId:$eventId")
            if (enable) {
                OsenseResClient.get(UIFirstUtil::class.java)
                    .reportKeyThread(threadName, it, eventId, Bundle())
            }
        }
    }

    /**
     * 设置当前线程存活时的UIFirst 优先级
     *
     * @param pid  进程id
     * @param tid 线程id
     */
    @JvmStatic
    fun setLiveUxState(pid: Int, tid: Int?, eventId: Int) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
            return
        }
        tid?.let {
            val enable = isUahEnabled
            LogUtils.debug(
                "UIFirstUtil",
                "setLiveUxState, uahEnable：$enable, pid:$pid, tid:$tid, eventId:$eventId"
            )
            if (!enable) {
                applyUxThreadValue(pid, it)
            } else {
                // Only eventId is sent here; tid merely gates the call. The resource stays held
                // until unSetUIFirstUxState releases the same eventId.
                OsenseResClient.get(UIFirstUtil::class.java).requestSysResource(eventId, Bundle())
            }
        }
    }

    /**
     * 设置当前线程为UIFirst(load Ux线程)
     * @param threadName 线程名
     * @param tid 线程id
     */
    @JvmStatic
    fun setRenderUX(threadName: String, tid: Int) {
        // Runs both boost steps, so the calling thread's priority is raised too, whereas
        // setRenderUXs only sets UX state.
        if (tid != -1) {
            LogUtils.debug("UIFirstUtil", "setRenderUX threadName:$threadName tid: $tid")
            reportKeyThread2(tid, threadName, 5012)
            setLiveUxState(Process.myPid(), tid, 5012)
        }
    }

    /**
     * 设置所有线程为UIFirst
     * @param tidArray 线程id
     */
    @JvmStatic
    fun setRenderUXs(vararg tidArray: Int) {
        tidArray.forEach { tid ->
            if (tid != -1) {
                LogUtils.debug("UIFirstUtil", "setRenderUX tid: $tid")
                // No key-thread report and no priority change here; unSetRenderUXs is the matching
                // undo.
                setLiveUxState(Process.myPid(), tid, 5012)
            }
        }
    }

    /**
     * 通过OplusUIFirstManager设置线程的UX值
     *
     * @param pid 进程id
     * @param tid 线程id
     */
    @JvmStatic
    private fun applyUxThreadValue(pid: Int, tid: Int?) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
            return
        }
        tid?.let {
            // Counterpart of resetUxThreadValue, which writes "2" and notifies 0 for the same pid
            // and tid.
            OplusUIFirstManager.getInstance().setUxThreadValue(pid, it, "130")
            OplusUIFirstManager.getInstance().notifyUiSwitched(
                ApplicationUtil.getPackageName(), 1
            )
        }
    }

    /**
     * 移除当前封装UIFirst资源
     *
     * @param pid 进程id
     * @param tid 线程id
     * @param eventId 事件id
     */
    @JvmStatic
    fun unSetUIFirstUxState(pid: Int, tid: Int?, eventId: Int) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
            return
        }
        tid?.let {
            val enable = isUahEnabled
            LogUtils.debug(
                "UIFirstUtil",
                "unSetUIFirstUxState, uahEnable：$enable, pid:$pid, tid:$tid, eventId:$eventId"
            )
            if (!enable) {
                resetUxThreadValue(pid, it)
            } else {
                // Must use the eventId that was passed to setLiveUxState, since the release is
                // identified by it alone.
                OsenseResClient.get(UIFirstUtil::class.java).releaseSysResource(eventId)
            }
        }
    }

    /**
     * 移除所有UIFirst
     * @param tidArray 线程id
     */
    @JvmStatic
    fun unSetRenderUXs(vararg tidArray: Int) {
        tidArray.forEach { tid ->
            if (tid != -1) {
                LogUtils.debug("UIFirstUtil", "unSetRenderUX tid: $tid")
                unSetUIFirstUxState(Process.myPid(), tid, 5012)
            }
        }
    }

    /**
     * 重置当前进程的UX线程
     * @param pid 进程id
     * @param tid 线程id
     */
    @JvmStatic
    private fun resetUxThreadValue(pid: Int, tid: Int?) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
            return
        }
        tid?.let {
            OplusUIFirstManager.getInstance().setUxThreadValue(pid, it, "2")
            OplusUIFirstManager.getInstance().notifyUiSwitched(ApplicationUtil.getPackageName(), 0)
        }
    }

    /**
     * A new scope is made per call, so the returned Job is the only cancellation handle. The
     * reported tid is captured first and released, and the worker's name and priority restored,
     * even if block throws or is cancelled.
     */
    @JvmStatic
    fun uxThreadCoroutineScope(block: suspend CoroutineScope.() -> Unit) =
        CoroutineScope(Dispatchers.Default).launch {
            val thread = Thread.currentThread()
            val oldName = thread.name
            // Read inside the coroutine, so it is the pooled worker's tid, not the caller's.
            val tid = Process.myTid()
            // Captured before reportKeyThread2 raises the priority to -20, so the finally block
            // can restore the original value.
            val oldPriority = Process.getThreadPriority(tid)
            thread.name = "UIThread"
            reportKeyThread2(
                tid,
                "UIThread",
                5012
            )
            setLiveUxState(
                Process.myPid(),
                tid,
                5012
            )
            try {
                block()
            } finally {
                // The undo runs in the reverse order of the boost. It uses the captured tid and
                // thread object rather than the current ones, so the restore reaches the boosted
                // thread even if block resumed on another worker.
                unSetUIFirstUxState(Process.myPid(), tid, 5012)
                removeKeyThread2(tid, 5012)
                thread.name = oldName
                // Without this, the shared Default-dispatcher thread would keep the raised
                // priority for unrelated coroutines.
                Process.setThreadPriority(tid, oldPriority)
            }
        }
}
