/*
 * Drives a GLSurfaceView in render-when-dirty mode from Choreographer vsync callbacks, requesting
 * a render at most once per frame interval derived from the target FPS. resume attaches the view
 * and starts the callback loop, and doFrame reposts itself on each vsync. pause or stop removes
 * the callback and hands the view back to continuous rendering. setFps, setContinuousRendering and
 * blockFrames tune the loop through shared atomic flags and a volatile interval.
 */
package effects

import android.opengl.GLSurfaceView
import android.os.Looper
import android.view.Choreographer
import math.MathUtil
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

/** 以平台 vsync 为时间基准的 FPS 节流器，启停需在主线程调用。 */
class FpsThrottler : Choreographer.FrameCallback {

    private var surfaceView: GLSurfaceView? = null
    private var halfRate = false
    private var extraDelayNanos = 0L

    /** 当前目标 FPS。 */
    private var targetFps = 60

    /** 帧间隔（纳秒）。 */
    @Volatile
    private var frameIntervalNanos: Long = 1000000000L / 60

    private val continuousRendering = AtomicBoolean(true)
    private val paused = AtomicBoolean(false)
    private val pendingFrame = AtomicBoolean(false)
    private var lastFrameNanos = -1L

    // ── 公共方法：供外部控制帧率 ──────────────────────────────────

    /**
     * 设置目标 FPS（半速模式下减半，并限制在 1..60），变化时重算帧间隔。
     * 同时解除暂停。
     */
    fun setFps(fps: Int) {
        // Half-rate halves the request before the clamp, e.g. 60 becomes 30, giving an interval of
        // 1000000000/30 = 33333333 ns; the change check compares the requested value, not the
        // clamped one.
        val newFps = if (halfRate) fps / 2 else fps
        if (targetFps != newFps) {
            targetFps = MathUtil.clamp(newFps, 1, 60)
            updateFrameInterval()
        }
        paused.set(false)   // setFps 隐含启动/恢复语义
    }

    /**
     * 重算帧间隔；非持续渲染时按 60 FPS 计算。
     */
    private fun updateFrameInterval() {
        // setContinuousRendering does not call this, so a changed mode affects the interval only
        // at the next setFps or resume.
        val fps = if (continuousRendering.get()) targetFps else 60

        if (EffectsLogger.isDebugEnabled()) {
            EffectsLogger.debug("FPSThrottler:: updateFrameTime: $fps")
        }

        frameIntervalNanos = 1000000000L / fps
    }

    fun setFrameDelay(delayNanos: Long) {
        extraDelayNanos = max(0L, delayNanos)
    }

    /** 停止 vsync 驱动，将 surfaceView 恢复为持续渲染模式并释放引用。 */
    fun pause() {
        if (EffectsLogger.isDebugEnabled()) {
            EffectsLogger.debug("FPSThrottler::pause")
        }

        // Choreographer.getInstance belongs to the calling thread's Looper, so start and stop must
        // both run on the main thread to add and remove the same callback.
        if (!isMainThread()) {
            throw RuntimeException("FPSThrottler.pause(). Must run in UIThread.")
        }

        surfaceView?.apply {
            renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
            surfaceView = null
        }
        Choreographer.getInstance().removeFrameCallback(this)
        requestRender()
    }

    /**
     * 启动渲染循环：surfaceView 切换为按需渲染，清除暂停与待渲染标记，并重新计算帧间隔。
     */
    fun resume(surfaceView: GLSurfaceView?) {
        if (EffectsLogger.isDebugEnabled()) {
            EffectsLogger.debug("FPSThrottler:: resume")
        }

        // 必须在主线程执行
        if (!isMainThread()) {
            throw RuntimeException("FPSThrottler.resume(). Must run in UIThread.")
        }

        this.surfaceView = surfaceView
        surfaceView?.apply {
            renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
        }
        pendingFrame.set(false)
        paused.set(false)
        updateFrameInterval()

        // Removing first avoids a second copy of the callback if resume is called while already
        // running; resetting lastFrameNanos to -1 makes the next vsync render at once.
        Choreographer.getInstance().removeFrameCallback(this)
        lastFrameNanos = -1L
        Choreographer.getInstance().postFrameCallback(this)
    }

    /**
     * 彻底停止，移除 vsync 回调。
     */
    fun stop() {
        pause()
    }

    /**
     * 设置是否按目标帧率持续渲染。
     */
    fun setContinuousRendering(continuous: Boolean) {
        if (EffectsLogger.isDebugEnabled()) {
            EffectsLogger.debug("FPSThrottler:: setContinuousRendering: $continuous")
        }
        continuousRendering.set(continuous)
    }

    /**
     * 阻止 vsync 驱动的渲染，直到 [setFps]/[resume] 解除。
     */
    @Suppress("unused")
    fun blockFrames() {
        paused.set(true)
    }

    // ── 内部：vsync 节流 ─────────

    override fun doFrame(frameTimeNanos: Long) {
        if (lastFrameNanos == -1L) {
            lastFrameNanos = frameTimeNanos
            requestRender()
        } else if (!paused.get() && frameTimeNanos - lastFrameNanos >= frameIntervalNanos) {
            if (continuousRendering.get() || pendingFrame.get()) {
                requestRender()
                pendingFrame.compareAndSet(true, false)
            }
            lastFrameNanos += frameIntervalNanos
            if (frameTimeNanos - lastFrameNanos >= frameIntervalNanos) {
                lastFrameNanos = frameTimeNanos
            }
        }

        // Reposts on every call, so the loop runs until pause removes the callback.
        Choreographer.getInstance().postFrameCallbackDelayed(this, extraDelayNanos)
    }

    private fun requestRender() {
        surfaceView?.requestRender()
    }

    private fun isMainThread(): Boolean {
        val mainLooper = Looper.getMainLooper()
        return mainLooper.thread === Thread.currentThread()
    }

    companion object
}
