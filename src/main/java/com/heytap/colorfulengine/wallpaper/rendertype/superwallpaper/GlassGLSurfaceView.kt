/*
 * Drives an OpenGL ES 3 surface whose frames are drawn by a GlassRenderer, and animates the
 * wallpaper between AOD, keyguard and desktop states. Frames are drawn only on request. Each
 * transition is a float ValueAnimator whose update listener stores its progress, passes it to the
 * renderer's setAnimationParams with an AnimationType, and usually calls requestRender. Keyguard
 * show and hide can interrupt each other: the running one is cancelled, and a temporary animator
 * continues from the current progress, with its duration scaled to the distance left. Renderer
 * setup calls go through queueEvent so they run on the GL thread, and release waits a bounded time
 * for GL cleanup before detaching.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.opengl.GLSurfaceView
import android.os.Process
import android.util.AttributeSet
import android.view.animation.BaseInterpolator
import android.view.animation.PathInterpolator
import app.common.LogUtils
import app.common.UIFirstUtil
import interpolator.CubicBezier
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

open class GlassGLSurfaceView : GLSurfaceView {
    companion object {
        private const val TAG = "PatternGlass:GLSurfaceView"
        private const val GL_ES_VERSION = 3
        /**
         * The duration constants here are in milliseconds and become the animators' durations; the
         * reverse paths scale the show and hide durations down.
         */
        private const val KEYGUARD_SHOW_TIME = 900L
        private const val KEYGUARD_HIDE_TIME = 500L
        private const val KEYGUARD_BG_SHOW_TIME = 650L
        private const val DESK_GLASS_SHOW_TIME = 750L
        private const val DESK_ALPHA_SHOW_TIME = 200L
        /**
         * Bits per channel for red, green, blue and alpha in the EGL config; init passes zero
         * depth and stencil sizes.
         */
        private const val COLOR_SIZE = 8
        private const val RELEASE_WAIT_MS = 1000L
    }

    /**
     * Each value selects which renderer parameter a progress value drives, so one progress can
     * update several effects in the same frame.
     */
    enum class AnimationType {
        AOD_TO_KEYGUARD,
        KEYGUARD_TO_AOD,
        KEYGUARD_TO_DESK,
        KEYGUARD_BG_SHOW,
        DESK_ALPHA_SHOW
    }

    private var mRenderer: GlassRenderer? = null
    /**
     * Set to true whenever a running animator is cancelled here, and back to false once a new
     * animation or frame has been started.
     */
    var mAnimationPause = false
    /**
     * The progress fields hold the last value each listener wrote; the reverse paths read them to
     * resume from the point where an interrupted animation stopped.
     */
    private var mKeyGuardShowProgress = 0f
    private var mKeyGuardHideProgress = 0f
    private var mDeskTopShowProgress = 0f
    private var mBackGroundTransProgress = 0f
    private var mKeyGuardShowAnimator: ValueAnimator? = null
    /**
     * The two Temp animators are created fresh on each interruption rather than in initAnimator,
     * so they are null until the first reversal.
     */
    private var mKeyGuardShowTempAnimator: ValueAnimator? = null
    private var mDeskTopShowAnimator: ValueAnimator? = null
    private var mKeyGuardHideAnimator: ValueAnimator? = null
    private var mKeyGuardHideTempAnimator: ValueAnimator? = null
    private var mAlphaTransAnimator: ValueAnimator? = null
    private var mBackGroundAnimator: ValueAnimator? = null

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(
        context,
        attributeSet
    ) {
        init()
    }

    /**
     * Builds a one-shot float animator whose lifecycle listener sets UIFirstUtil state 5012 on
     * start and unsets it on end or cancel, for two threads: the thread that delivers the callback
     * and the thread that created the animator.
     */
    private fun createValueAnimator(
        name: String,
        from: Float,
        to: Float,
        duration: Long,
        interpolator: BaseInterpolator
    ): ValueAnimator {
        // Captured at creation time, because the callbacks read Process.myTid() on whatever thread
        // delivers them, which may be a different thread.
        val tid = Process.myTid()
        return ValueAnimator.ofFloat(from, to).apply {
            this.duration = duration
            this.interpolator = interpolator
            repeatCount = 0
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    super.onAnimationStart(animation)
                    UIFirstUtil.setLiveUxState(Process.myPid(), Process.myTid(), 5012)
                    UIFirstUtil.setLiveUxState(Process.myPid(), tid, 5012)
                    LogUtils.debug(TAG, "$name animation start")
                }

                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    UIFirstUtil.unSetUIFirstUxState(Process.myPid(), Process.myTid(), 5012)
                    UIFirstUtil.unSetUIFirstUxState(Process.myPid(), tid, 5012)
                    LogUtils.debug(TAG, "$name animation end")
                }

                override fun onAnimationCancel(animation: Animator) {
                    super.onAnimationCancel(animation)
                    UIFirstUtil.unSetUIFirstUxState(Process.myPid(), Process.myTid(), 5012)
                    UIFirstUtil.unSetUIFirstUxState(Process.myPid(), tid, 5012)
                    LogUtils.debug(TAG, "$name animation canceled")
                }
            })
        }
    }

    private fun init() {
        // setEGLContextClientVersion and setEGLConfigChooser must run before setRenderer, and
        // renderMode can only be set once setRenderer has created the GL thread.
        setEGLContextClientVersion(GL_ES_VERSION)
        setEGLConfigChooser(COLOR_SIZE, COLOR_SIZE, COLOR_SIZE, COLOR_SIZE, 0, 0)
        mRenderer = GlassRenderer(this)
        setRenderer(mRenderer)
        // With RENDERMODE_WHEN_DIRTY, a frame is drawn only when requestRender is called, which is
        // why the listeners call it.
        renderMode = RENDERMODE_WHEN_DIRTY

        initAnimator()
    }

    private fun initAnimator() {
        mKeyGuardShowAnimator =
            createValueAnimator(
                "keyGuardShow", 0f, 1f, KEYGUARD_SHOW_TIME, CubicBezier(0.7, 0.0)
            ).apply {
                addUpdateListener { animation ->
                    mKeyGuardShowProgress = animation.animatedValue as Float
                    mRenderer?.setAnimationParams(
                        mKeyGuardShowProgress,
                        AnimationType.AOD_TO_KEYGUARD
                    )
                    requestRender()
                }
            }

        // Runs from 1 down to 0, and also writes mBackGroundTransProgress, so that a show started
        // mid-hide can resume the background effect from the same point.
        mKeyGuardHideAnimator =
            createValueAnimator(
                "keyGuardHide", 1f, 0f, KEYGUARD_HIDE_TIME, CubicBezier(0.99, 0.0)
            ).apply {
                addUpdateListener { animation ->
                    mKeyGuardHideProgress = animation.animatedValue as Float
                    mBackGroundTransProgress = mKeyGuardHideProgress
                    mRenderer?.setAnimationParams(
                        mKeyGuardHideProgress,
                        AnimationType.KEYGUARD_TO_AOD
                    )
                    mRenderer?.setAnimationParams(
                        mKeyGuardHideProgress,
                        AnimationType.KEYGUARD_BG_SHOW
                    )
                    requestRender()
                }
            }

        mDeskTopShowAnimator =
            createValueAnimator(
                "DeskTopShow", 0f, 1f, DESK_GLASS_SHOW_TIME, CubicBezier(0.6, 0.0)
            ).apply {
                addUpdateListener { animation ->
                    mDeskTopShowProgress = animation.animatedValue as Float
                    mRenderer?.setAnimationParams(
                        mDeskTopShowProgress,
                        AnimationType.KEYGUARD_TO_DESK
                    )
                    requestRender()
                }
            }
        // This listener does not call requestRender; in startKeyguardToDeskAnimation it runs
        // alongside mDeskTopShowAnimator, whose listener requests the frames.
        mAlphaTransAnimator =
            createValueAnimator(
                "alphaTrans", 0f, 1f, DESK_ALPHA_SHOW_TIME,
                PathInterpolator(0.33f, 0.0f, 0.67f, 1f)
            ).apply {
                addUpdateListener { animation ->
                    val progress = animation.animatedValue as Float
                    mRenderer?.setAnimationParams(
                        progress,
                        AnimationType.DESK_ALPHA_SHOW
                    )
                }
            }
        // This listener does not request frames either; it is started together with
        // mKeyGuardShowAnimator, which redraws on every update.
        mBackGroundAnimator =
            createValueAnimator(
                "backGround", 0f, 1f, KEYGUARD_BG_SHOW_TIME, CubicBezier(0.5, 0.0)
            ).apply {
                addUpdateListener { animation ->
                    mBackGroundTransProgress = animation.animatedValue as Float
                    mRenderer?.setAnimationParams(
                        mBackGroundTransProgress,
                        AnimationType.KEYGUARD_BG_SHOW
                    )
                }
            }
    }

    /**
     * Queued so that the renderer is changed on the GL thread, in order with other queued events,
     * instead of while a frame is being drawn.
     */
    fun setResource(resource: PatternGlassResource) {
        queueEvent {
            mRenderer?.setPatternGlassResource(resource)
        }
    }

    fun setStageCallBack(callback: RendererCallback) {
        queueEvent {
            mRenderer?.setCallback(callback)
        }
    }

    /**
     * Order matters here. GL resources can only be freed on the GL thread, so that work is queued
     * and waited for before the view is detached.
     */
    fun release() {
        mRenderer?.release()
        val released = CountDownLatch(1)
        queueEvent {
            try {
                mRenderer?.releaseGLResources()
            } finally {
                released.countDown()
            }
        }
        // Bounded, since a GL thread that has already exited never runs the queued event.
        released.await(RELEASE_WAIT_MS, TimeUnit.MILLISECONDS)
        super.onDetachedFromWindow()
        LogUtils.debug(TAG, "GlassGLSurfaceView on detached from window")
    }

    /**
     * If a hide animation is running, the keyguard show continues from where the hide stopped;
     * otherwise every animation is stopped and the full show and background animators start from
     * 0.
     */
    fun startAodToKeyguardAnimation() {
        if (mRenderer?.lockWallpaperMatrix == null) {
            LogUtils.error(TAG, "lock page matrix is empty")
            return
        }
        if (mKeyGuardHideAnimator?.isRunning == true || mKeyGuardHideTempAnimator?.isRunning == true) {
            // Continue showing from the point where the running hide animation stopped
            mAnimationPause = true
            // Example: if the hide was interrupted with progress at 0.4, the remaining distance is
            // 0.6, so the duration is 900 * 0.6 = 540 ms. Show progress is 0.4 + v * 0.6, rising
            // from 0.4 to 1.0 as the animated value v goes from 0 to 1.
            val keyGuardHideTempAnimatorRemainProgress = 1 - mKeyGuardHideProgress
            val backGroundRemainProgress = 1 - mBackGroundTransProgress
            // Cancelled before the new animator starts, so the old listeners stop overwriting the
            // progress fields that the new one continues from.
            mKeyGuardHideAnimator?.cancel()
            mKeyGuardHideTempAnimator?.cancel()
            mBackGroundAnimator?.cancel()
            mKeyGuardShowTempAnimator = createValueAnimator(
                "keyGuardShowReverse",
                0f,
                1f,
                (KEYGUARD_SHOW_TIME * keyGuardHideTempAnimatorRemainProgress).toLong(),
                CubicBezier(0.7, 0.0)
            ).apply {
                addUpdateListener { animation ->
                    mKeyGuardShowProgress = (1 - keyGuardHideTempAnimatorRemainProgress) +
                            (animation.animatedValue as Float * keyGuardHideTempAnimatorRemainProgress)
                    mBackGroundTransProgress =
                        (1 - backGroundRemainProgress) + (animation.animatedValue as Float * backGroundRemainProgress)
                    mRenderer?.setAnimationParams(
                        mKeyGuardShowProgress,
                        AnimationType.AOD_TO_KEYGUARD
                    )
                    mRenderer?.setAnimationParams(
                        mBackGroundTransProgress,
                        AnimationType.KEYGUARD_BG_SHOW
                    )
                    requestRender()
                }
                start()
            }
            mAnimationPause = false
        } else {
            stopAllAnimation()
            mKeyGuardShowAnimator?.start()
            mBackGroundAnimator?.start()
            mAnimationPause = false
        }
    }

    /**
     * Mirrors startAodToKeyguardAnimation: a running show is reversed from its current progress;
     * otherwise the full hide animator runs and drives the background parameter itself.
     */
    fun startKeyGuardToAodAnimation() {
        if (mRenderer?.lockWallpaperMatrix == null) {
            LogUtils.error(TAG, "lock page matrix is empty")
            return
        }
        if (mKeyGuardShowAnimator?.isRunning == true || mKeyGuardShowTempAnimator?.isRunning == true) {
            // Continue hiding from the point where the running show animation stopped
            mAnimationPause = true
            // Example: show interrupted at 0.7 gives a 500 * 0.7 = 350 ms hide. Its animated value
            // v falls from 1 to 0, so hide progress v * 0.7 runs from 0.7 down to 0.
            val keyGuardShowProgress = mKeyGuardShowProgress
            val keyGuardBgShowProgress = mBackGroundTransProgress
            mKeyGuardShowAnimator?.cancel()
            mKeyGuardShowTempAnimator?.cancel()
            mBackGroundAnimator?.cancel()
            mKeyGuardHideTempAnimator = createValueAnimator(
                "keyGuardHideReverse",
                1f,
                0f,
                (KEYGUARD_HIDE_TIME * keyGuardShowProgress).toLong(),
                CubicBezier(0.99, 0.0)
            ).apply {
                addUpdateListener { animation ->
                    mKeyGuardHideProgress =
                        animation.animatedValue as Float * keyGuardShowProgress
                    mBackGroundTransProgress =
                        animation.animatedValue as Float * keyGuardBgShowProgress
                    mRenderer?.setAnimationParams(
                        mKeyGuardHideProgress,
                        AnimationType.KEYGUARD_TO_AOD
                    )
                    mRenderer?.setAnimationParams(
                        mBackGroundTransProgress,
                        AnimationType.KEYGUARD_BG_SHOW
                    )
                    requestRender()
                }
                start()
            }
            mAnimationPause = false
        } else {
            stopAllAnimation()
            mKeyGuardHideAnimator?.start()
            mAnimationPause = false
        }
    }

    /**
     * Needs both the lock and the desktop matrices. If the renderer supports the alpha effect, the
     * alpha fade and the glass animation run together.
     */
    fun startKeyguardToDeskAnimation() {
        if (mRenderer?.lockWallpaperMatrix == null || mRenderer?.deskTopWallpaperMatrix == null) {
            LogUtils.debug(TAG, "start animation failed case matrix is empty")
            return
        }
        // stopAllAnimation clears isAlphaEffect, so the flag is set again only after this call.
        stopAllAnimation()
        if (mRenderer?.isSupportAlphaEffect == true) {
            mRenderer?.isAlphaEffect = true
            mAlphaTransAnimator?.start()
            LogUtils.debug(TAG, "start alpha switch to desk animation")
        } else {
            LogUtils.debug(TAG, "start glass switch to desk animation")
        }
        mDeskTopShowAnimator?.start()
        mAnimationPause = false
    }

    /**
     * Cancels only animators that are running, so mAnimationPause becomes true just when something
     * was actually interrupted; otherwise it keeps its previous value.
     */
    fun stopAllAnimation() {
        mRenderer?.isAlphaEffect = false
        if (mDeskTopShowAnimator?.isRunning == true) {
            mDeskTopShowAnimator?.cancel()
            mAnimationPause = true
        }
        if (mKeyGuardShowAnimator?.isRunning == true) {
            mKeyGuardShowAnimator?.cancel()
            mAnimationPause = true
        }
        if (mKeyGuardHideAnimator?.isRunning == true) {
            mKeyGuardHideAnimator?.cancel()
            mAnimationPause = true
        }
        if (mBackGroundAnimator?.isRunning == true) {
            mBackGroundAnimator?.cancel()
            mAnimationPause = true
        }
        if (mAlphaTransAnimator?.isRunning == true) {
            mAlphaTransAnimator?.cancel()
            mAnimationPause = true
        }
        if (mKeyGuardShowTempAnimator?.isRunning == true) {
            mKeyGuardShowTempAnimator?.cancel()
            mAnimationPause = true
        }
        if (mKeyGuardHideTempAnimator?.isRunning == true) {
            mKeyGuardHideTempAnimator?.cancel()
            mAnimationPause = true
        }
    }

    /**
     * Returns without drawing while a keyguard show is running, so a static frame does not replace
     * the animated one; a running desktop show is cancelled instead.
     */
    fun renderKeyGuardFrame() {
        if (mRenderer?.lockWallpaperMatrix == null) {
            LogUtils.error(TAG, "lock page matrix is empty")
            return
        }
        if (mKeyGuardShowAnimator?.isRunning == true || mKeyGuardShowTempAnimator?.isRunning == true) {
            LogUtils.debug(TAG, "keyGuard show animation is running")
            return
        }
        if (mDeskTopShowAnimator?.isRunning == true) {
            LogUtils.debug(TAG, "DeskTopShowAnimator is running, cancel!")
            mDeskTopShowAnimator?.cancel()
        }
        mAnimationPause = false
        mRenderer?.renderKeyGuardFrame()
        requestRender()
    }

    /**
     * Unlike renderKeyGuardFrame, this does not check or cancel any running animator before
     * drawing the desktop frame.
     */
    fun renderDeskTopFrame() {
        if (mRenderer?.deskTopWallpaperMatrix == null) {
            LogUtils.error(TAG, "desk page matrix is empty")
            return
        }
        mAnimationPause = false
        mRenderer?.renderDeskTopFrame()
        requestRender()
    }
}
