/*
 * Animates a wallpaper matrix of scale, transX and transY between an unlock target and a desktop
 * target, and pushes each step to a listener. Callers fill unlockMatrixParam and
 * desktopMatrixParam first. applyMode then snaps to a target, while resetMode animates there from
 * the current state. Each update interpolates from baseMatrixParam toward the mode's target into
 * currentMatrixParam. Any mode string other than "unlock" selects the desktop target.
 */
package app.livewallpaper.render

import android.animation.Animator
import animation.ValuePropertyAnimator
import app.common.LogUtils
import interpolator.CubicBezier
import video.render.config.WallpaperMatrixParam2

class VideoMatrixAnimator(private var listener: Listener?) : ValuePropertyAnimator.AnimatorListener {

    val unlockMatrixParam = WallpaperMatrixParam2(1.0f, 0.0f, 0.0f)
    val desktopMatrixParam = WallpaperMatrixParam2(1.0f, 0.0f, 0.0f)
    val baseMatrixParam = WallpaperMatrixParam2(1.0f, 0.0f, 0.0f)
    private val currentMatrixParam = WallpaperMatrixParam2(1.0f, 0.0f, 0.0f)

    private var durationMs = 1000L
    private var interpolator = DEFAULT_INTERPOLATOR
    /**
     * Scratch object reused by every interpolate call. The returned instance is overwritten on the
     * next call, so a caller that needs to keep it must copy it.
     */
    private val interpolatedMatrixParam = WallpaperMatrixParam2(1.0f, 0.0f, 0.0f)
    private var mode = "desktop"
    private val animator = ValuePropertyAnimator()

    init {
        animator.setDuration(durationMs)
        animator.setInterpolator(interpolator)
        animator.setListener(this)
    }

    private fun lerp(t: Float, start: Float, end: Float): Float {
        return start + (end - start) * t
    }

    private fun interpolate(
        from: WallpaperMatrixParam2,
        to: WallpaperMatrixParam2,
        t: Float
    ): WallpaperMatrixParam2 {
        val matrixParam = interpolatedMatrixParam
        matrixParam.scale = lerp(t, from.scale, to.scale)
        matrixParam.transX = lerp(t, from.transX, to.transX)
        matrixParam.transY = lerp(t, from.transY, to.transY)
        return matrixParam
    }

    /**
     * Only cancels a running animation; playback begins in resetMode.
     */
    fun start() {
        animator.cancel()
    }

    fun isRunning(): Boolean {
        return animator.isPlaying()
    }

    fun isSameMatrixParam(): Boolean {
        return unlockMatrixParam.scale == desktopMatrixParam.scale
                && unlockMatrixParam.transX == desktopMatrixParam.transX
                && unlockMatrixParam.transY == desktopMatrixParam.transY
    }

    /**
     * Jumps straight to the mode's target with no animation: base and current both become that
     * target before onMatrixReset is called.
     */
    fun applyMode(modeType: String) {
        mode = modeType
        val matrixParam = if (modeType == "unlock") unlockMatrixParam else desktopMatrixParam
        baseMatrixParam.copyFrom(matrixParam)
        currentMatrixParam.copyFrom(baseMatrixParam)
        listener?.onMatrixReset(baseMatrixParam)
    }

    /**
     * Takes the current matrix, possibly mid-animation, as the new start. Switching modes during a
     * run therefore continues from where the matrix is, not from the old base.
     */
    fun resetMode(modeType: String) {
        mode = modeType
        baseMatrixParam.copyFrom(currentMatrixParam)
        animator.play()
        LogUtils.debug(
            "VideoMatrixAnim",
            "isSameMatrixParam:${isSameMatrixParam()} unlockMatrixParam:$unlockMatrixParam desktopMatrixParam:$desktopMatrixParam"
        )
    }

    fun update() {
        animator.update()
    }

    fun cancel() {
        animator.cancel()
    }

    override fun onAnimationCancel() {
        listener?.onAnimationCancel(null)
    }

    override fun onAnimationEnd() {
        LogUtils.debug("VideoMatrixAnim", "onAnimationEnd")
        listener?.onAnimationEnd(null)
    }

    override fun onAnimationStart() {
        LogUtils.debug("VideoMatrixAnim", "onAnimationStart")
        listener?.onAnimationStart(null)
    }

    /**
     * For example, base scale 1.0, target 1.2 and value 0.5 give 1.1. The listener always receives
     * the same currentMatrixParam object.
     */
    override fun onAnimationUpdate(value: Float) {
        val target = if (mode == "unlock") unlockMatrixParam else desktopMatrixParam
        val matrixParam = interpolate(baseMatrixParam, target, value)
        currentMatrixParam.copyFrom(matrixParam)
        listener?.onMatrixUpdate(currentMatrixParam)
    }

    interface Listener {
        fun onMatrixUpdate(matrixParam: WallpaperMatrixParam2)
        fun onMatrixReset(matrixParam: WallpaperMatrixParam2)
        fun onAnimationCancel(animator: Animator?) {}
        fun onAnimationEnd(animator: Animator?)
        fun onAnimationStart(animator: Animator?)
    }

    companion object {
        private val DEFAULT_INTERPOLATOR = CubicBezier(0.9, 0.0)
    }
}
