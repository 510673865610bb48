/*
 * Holds a caller until the frame it just produced has been committed, using a CountDownLatch.
 * notifyFrameProduced builds a fresh latch and registers one-shot commit callbacks that count it
 * down: one global Choreographer commit callback, or one frame-commit callback per distinct live
 * ViewTreeObserver among enabled states. waitForFrame blocks on the latest latch up to a timeout.
 * Each registration failure counts the latch down at once, so a failed registration does not make
 * the wait last until the timeout. frameLatch is swapped under lock, the statistics counters are
 * atomic, and clear releases the current latch.
 */
package texture.sync

import android.os.Build
import android.os.Trace
import android.util.Log
import android.view.Choreographer
import android.view.TextureView
import android.view.ViewTreeObserver
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * 帧同步器（按 ViewTreeObserver 分组等待帧提交）
 */
class FrameSync(tag: String) {

    /**
     * Chooses the commit path in notifyFrameProduced. AUTO takes the global Choreographer path
     * only when the postCallback reflection lookup succeeded in initReflection.
     */
    enum class Strategy {
        CHOREOGRAPHER_COMMIT,
        FRAME_COMMIT_CALLBACK,
        AUTO
    }

    private val logTag = tag
    
    // 状态管理
    private val viewStates = ConcurrentHashMap<String, TextureViewState>()
    /**
     * The most recent latch, replaced by each notifyFrameProduced. It is null before the first
     * notify and after clear.
     */
    @Volatile private var frameLatch: CountDownLatch? = null
    private val lock = ReentrantLock()

    // 统计与开关
    private val firstFrame = AtomicBoolean(true)
    /**
     * waitCount counts only waits that reached await; timeoutCount counts failed awaits,
     * interrupts included. Both are reported by getStatistics.
     */
    private val waitCount = AtomicInteger(0)
    private val timeoutCount = AtomicInteger(0)
    private var debugEnabled = true
    private var strategy = Strategy.AUTO

    // 反射与 Choreographer
    private val legacyApi = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
    private var viewTreeObserverMethod: Method? = null
    private var postCallbackMethod: Method? = null
    private var choreographer: Choreographer? = null
    /**
     * Callback-type argument passed to postCallback, picked by legacyApi.
     */
    private val CALLBACK_COMMIT = if (legacyApi) 3 else 4

    /**
     * Reflection runs first, so postCallbackMethod is settled before any notify.
     * Choreographer.getInstance throws on a thread without a Looper; registerGlobalCommit retries
     * it later.
     */
    init {
        initReflection()
        try {
            choreographer = Choreographer.getInstance()
            log("Choreographer initialized")
        } catch (e: Exception) {
            Log.w(logTag, "Failed to get Choreographer in init, will retry when needed", e)
        }
    }

    private fun log(msg: String) { if (debugEnabled) Log.d(logTag, msg) }

    /**
     * A failed lookup leaves its Method null. AUTO reads that as "use frame commit callbacks", and
     * the registration paths count down immediately.
     */
    private fun initReflection() {
        // Choreographer
        try {
            val m = Choreographer::class.java.getDeclaredMethod(
                "postCallback", Int::class.javaPrimitiveType, Runnable::class.java, Any::class.java
            )
            m.isAccessible = true
            postCallbackMethod = m
            log("Choreographer.postCallback reflection initialized")
        } catch (e: Exception) {
            Log.w(logTag, "Failed to initialize Choreographer.postCallback reflection", e)
        }
        
        // ViewTreeObserver (<= API28)
        if (legacyApi) {
            try {
                val m = ViewTreeObserver::class.java.getDeclaredMethod("registerFrameCommitCallback", Runnable::class.java)
                m.isAccessible = true
                viewTreeObserverMethod = m
                log("ViewTreeObserver.registerFrameCommitCallback reflection initialized")
            } catch (e: Exception) {
                Log.w(logTag, "Failed to initialize registerFrameCommitCallback reflection", e)
            }
        }
    }

    // 注册全局 Choreographer.CALLBACK_COMMIT（一次性）
    private fun registerGlobalCommit(latch: CountDownLatch) {
        Trace.beginSection("registerChoreographerCommit_Global")
        try {
            // Lazy retry of getInstance. If it fails, per-view callbacks go on the enabled states
            // against a latch created with count 1, so the first to fire releases the waiter and
            // later countDowns on zero have no effect. With no enabled states it counts down at
            // once.
            val choreo = choreographer ?: try { Choreographer.getInstance().also { choreographer = it } } catch (e: Exception) {
                Log.w(logTag, "Failed to get Choreographer for global commit, fallback to frameCommitCallback", e)
                val fallback = viewStates.values.filter { it.enabled }
                if (fallback.isEmpty()) latch.countDown()
                fallback.forEach { registerViewCommit(it, latch) }
                return
            }
            val runnable = Runnable { onGlobalCommit(latch) }
            if (postCallbackMethod != null) {
                Trace.beginSection("choreographer.postCallback.GLOBAL")
                // The null token is the third postCallback argument; the runnable then fires once
                // in the commit phase of the next frame.
                try { postCallbackMethod?.invoke(choreo, CALLBACK_COMMIT, runnable, null) } finally { Trace.endSection() }
                log("Registered Choreographer.CALLBACK_COMMIT (GLOBAL)")
            } else {
                Log.w(logTag, "Choreographer.postCallback not available (GLOBAL), cannot register")
                // Without a way to post, count down now so waitForFrame returns promptly instead
                // of timing out.
                latch.countDown()
            }
        } catch (e: Exception) {
            Log.w(logTag, "Failed to register Choreographer.CALLBACK_COMMIT (GLOBAL)", e)
            latch.countDown()
        } finally { Trace.endSection() }
    }

    // 注册每个 View 的 RT frameCommitCallback（一次性）
    private fun registerViewCommit(state: TextureViewState, latch: CountDownLatch) {
        Trace.beginSection("registerFrameCommitCallback_" + state.id)
        try {
            val vto = state.textureView.viewTreeObserver
            
            // A dead observer will never report a commit, so release this view's share of the
            // latch now.
            if (!vto.isAlive) {
                log("ViewTreeObserver is not alive for ${state.id}, view not attached?")
                latch.countDown()
                return
            }

            val runnable = Runnable { onViewCommit(state, latch) }
            Trace.beginSection("registerToViewTreeObserver")
            // If this call throws, the catch retries the same view through reflection.
            try { vto.registerFrameCommitCallback(runnable) } finally { Trace.endSection() }
            state.pendingCallback = runnable
            log("Registered RT frameCommitCallback (direct API) for ${state.id}")
        } catch (e: Exception) {
            Log.w(logTag, "Failed to register RT frameCommitCallback (direct API) for ${state.id}, trying reflection", e)
            registerReflectionCommit(state, latch)
        } finally {
            Trace.endSection()
        }
    }

    // 反射方式注册（兼容）
    private fun registerReflectionCommit(state: TextureViewState, latch: CountDownLatch) {
        Trace.beginSection("registerFrameCommitCallback_Reflection_" + state.id)
        try {
            val vto = state.textureView.viewTreeObserver
            if (!vto.isAlive) { log("ViewTreeObserver is not alive for ${state.id}"); latch.countDown(); return }
            val runnable = Runnable { onReflectionCommit(state, latch) }
            // viewTreeObserverMethod is only looked up when legacyApi is true, so on newer
            // releases this path always ends with an immediate countDown.
            if (viewTreeObserverMethod != null) {
                Trace.beginSection("reflectionInvoke")
                try { viewTreeObserverMethod?.invoke(vto, runnable) } finally { Trace.endSection() }
                state.pendingCallback = runnable
                log("Registered RT frameCommitCallback (reflection) for ${state.id}")
            } else { log("Reflection method not available for ${state.id}"); latch.countDown() }
        } catch (e: Exception) {
            Log.w(logTag, "Failed to register RT frameCommitCallback (reflection) for ${state.id}", e)
            latch.countDown()
        } finally {
            Trace.endSection()
        }
    }

    // 注册分组 commit
    private fun registerGroupCommit(observer: ViewTreeObserver, labelId: String, latch: CountDownLatch) {
        Trace.beginSection("registerFrameCommitCallback_Group_" + labelId)
        try {
            if (observer.isAlive) {
                // One callback per observer covers every view in that window; labelId is the first
                // view's id and serves only for trace and log labels.
                observer.registerFrameCommitCallback(Runnable { onGroupCommit(labelId, latch) })
                log("Registered RT frameCommitCallback for group (${labelId})")
            } else {
                log("ViewTreeObserver not alive for group $labelId, countDown")
                latch.countDown()
            }
        } catch (e: Exception) {
            Log.w(logTag, "Failed to register frameCommitCallback for group (${labelId})", e)
            latch.countDown()
        } finally { Trace.endSection() }
    }

    // ---- 公开方法 ----
    fun clear() {
        // countDown before dropping the latch lowers its count by one. A waiter on a count-1 latch
        // is released, but a count-3 latch drops to 2 and its waiter keeps waiting for callbacks
        // or the timeout.
        lock.withLock { viewStates.clear(); frameLatch?.countDown(); frameLatch = null; log("Clear all TextureViews") }
    }

    data class Statistics(
        val registered: Int,
        val enabled: Int,
        val totalWait: Int,
        val timeout: Int,
        val activeLatch: Boolean,
        val latchCount: Int
    )
    /**
     * Reads are not taken under lock, so the fields can come from slightly different moments.
     */
    fun getStatistics(): Statistics = Statistics(
        registered = viewStates.size,
        enabled = viewStates.values.count { it.enabled },
        totalWait = waitCount.get(),
        timeout = timeoutCount.get(),
        activeLatch = frameLatch != null,
        latchCount = frameLatch?.count?.toInt() ?: 0
    )

    fun notifyFrameProduced() {
        Trace.beginSection("notifyFrameProduced")
        try {
            val enabledList = viewStates.values.filter { it.enabled }
            val useChoreographer = when (strategy) {
                Strategy.CHOREOGRAPHER_COMMIT -> true
                Strategy.FRAME_COMMIT_CALLBACK -> false
                Strategy.AUTO -> postCallbackMethod != null
            }

            // 分组（仅非全局路径需要）
            val grouped = if (useChoreographer) emptyMap() else
                enabledList.filter { it.textureView.viewTreeObserver.isAlive }
                    .groupBy { it.textureView.viewTreeObserver }

            // Views in one window share an observer. With three enabled live views, two in one
            // window and one in another, there are 2 groups and count is 2. With no live enabled
            // view, count is 1 and the line after registration releases it.
            val count = if (useChoreographer) 1 else maxOf(1, grouped.size)

            // Only the swap is locked; registration happens outside it. The previous latch is
            // dropped without a countDown, so a thread already awaiting it still depends on its
            // callbacks or the timeout.
            val latch = lock.withLock {
                val newLatch = CountDownLatch(count)
                frameLatch = newLatch
                log("Frame produced, created new latch with count: $count (strategy=$strategy, groups=${grouped.size})")
                newLatch
            }

            Trace.beginSection("registerCallbacks_count=" + count)
            if (useChoreographer) registerGlobalCommit(latch) else grouped.forEach { (obs, views) -> registerGroupCommit(obs, views.first().id, latch) }
            // An empty group map registers nothing, so this countDown is the only thing that can
            // open the count-1 latch.
            if (!useChoreographer && grouped.isEmpty()) latch.countDown()
            Trace.endSection()
        } finally {
            Trace.endSection()
        }
    }

    fun setDebugEnabled(enabled: Boolean) { debugEnabled = enabled }

    /**
     * Returns true if the latch reached zero within timeoutMs. The very first call and calls with
     * no latch return true without waiting. The latch is not cleared afterwards, so a repeat call
     * on an already-opened latch returns true immediately.
     */
    fun waitForFrame(timeoutMs: Long): Boolean {
        if (firstFrame.compareAndSet(true, false)) { log("First frame, skip waiting"); return true }
        val snapshot = lock.withLock { frameLatch }
        if (snapshot == null) { log("No pending frame, skip waiting"); return true }
        waitCount.incrementAndGet()
        val start = System.nanoTime()
        Trace.beginSection("latch.await_count=" + snapshot.count)
        // An interrupt restores the thread's interrupt flag and is reported as false, so it is
        // counted as a timeout.
        val ok = try { snapshot.await(timeoutMs, TimeUnit.MILLISECONDS) } catch (e: InterruptedException) { Thread.currentThread().interrupt(); Log.w(logTag, "Wait interrupted", e); false } finally { Trace.endSection() }
        // Integer division truncates to whole milliseconds, e.g. 16_500_000 ns gives 16.
        val elapsed = (System.nanoTime() - start) / 1_000_000
        if (ok) { log("Wait completed successfully in ${elapsed}ms"); Trace.setCounter("SyncWaitTime_ms", elapsed) } else { timeoutCount.incrementAndGet(); Log.w(logTag, "Wait timeout after ${elapsed}ms, remaining count: ${snapshot.count}"); Trace.setCounter("SyncTimeout_remaining", snapshot.count) }
        return ok
    }

    // ---- 回调处理 ----
    private fun onGlobalCommit(latch: CountDownLatch) {
        Trace.beginSection("COMMIT_callback_GLOBAL")
        try {
            val rem = latch.count
            latch.countDown()
            log("COMMIT callback (GLOBAL), remaining: ${latch.count} (was $rem)")
        } finally { Trace.endSection() }
    }
    /**
     * Stamps the state's wall-clock sync time before releasing its share of the latch.
     */
    private fun onViewCommit(state: TextureViewState, latch: CountDownLatch) {
        Trace.beginSection("RT_frameCommitCallback_" + state.id)
        try {
            state.lastSyncTime = System.currentTimeMillis()
            val rem = latch.count
            latch.countDown()
            val after = latch.count
            log("RT frameCommitCallback for ${state.id}, remaining: $after (was $rem)")
            if (after == 0L) log("All TextureViews synced via RT callbacks")
        } finally { Trace.endSection() }
    }
    /**
     * Same as onViewCommit; only the trace and log labels show that reflection registered it.
     */
    private fun onReflectionCommit(state: TextureViewState, latch: CountDownLatch) {
        Trace.beginSection("RT_frameCommitCallback_Reflection_" + state.id)
        try {
            state.lastSyncTime = System.currentTimeMillis()
            val rem = latch.count
            latch.countDown()
            val after = latch.count
            log("RT frameCommitCallback for ${state.id}, remaining: $after (was $rem)")
            if (after == 0L) log("All TextureViews synced via RT callbacks (reflection)")
        } finally { Trace.endSection() }
    }
    /**
     * Releases one observer group's share; labelId only labels the trace and log.
     */
    private fun onGroupCommit(labelId: String, latch: CountDownLatch) {
        Trace.beginSection("RT_frameCommitCallback_Group_" + labelId)
        try {
            val rem = latch.count
            latch.countDown()
            log("RT frameCommitCallback (GROUP $labelId), remaining: ${latch.count} (was $rem)")
        } finally { Trace.endSection() }
    }

    /**
     * The var fields are volatile so writes made inside commit callbacks are seen by other threads
     * that read the state.
     */
    private data class TextureViewState(
        val textureView: TextureView,
        val id: String,
        @Volatile var enabled: Boolean = false,
        @Volatile var lastSyncTime: Long = 0,
        @Volatile var pendingCallback: Any? = null
    )
}
