/*
 * Drives a translucent OpenGL ES 3 wallpaper renderer, handing most calls from the UI thread to
 * the GL thread through queueEvent, where they run in the order they were queued. The view itself
 * always renders on demand. Continuous drawing comes from a Choreographer frame callback that
 * requests one render per frame until it is removed. startStage debounces rapid stage requests
 * through lastActionTime. Detaching waits, for a bounded time, for the renderer release before the
 * GL thread stops. Subclasses must assign renderer before setResource or setStageCallBack run
 * their queued events.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper

import android.content.Context
import android.graphics.PixelFormat
import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.Looper
import android.os.Trace
import android.util.AttributeSet
import android.view.Choreographer
import android.view.SurfaceHolder
import app.common.LogUtils
import app.common.ScreenUtil
import app.wallpaper.RippleSurfaceFactory
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

abstract class BaseSuperWallpaperGLSurfaceView : GLSurfaceView, VideoFrameCallback {

    /**
     * Choreographer.getInstance returns the calling thread's Choreographer, so setRenderMode posts
     * here to add and remove frameCallback on the main thread's instance.
     */
    protected val mHandler = Handler(Looper.getMainLooper())

    /**
     * Wall-clock milliseconds of the last non-first-frame startStage call that passed the
     * stage-5/6 check; starting at 0 lets the first call through the debounce.
     */
    protected var lastActionTime: Long = 0
    protected lateinit var renderer: BaseSuperWallpaperRenderer
    protected var surfaceFirstChanged = true

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        init(context)
    }

    open fun init(context: Context) {
        LogUtils.debug(TAG, "BaseSuperWallpaperGLSurfaceView init")
        setEGLWindowSurfaceFactory(RippleSurfaceFactory(context))
        setEGLContextClientVersion(GL_ES_VERSION)
        // Requests 8 bits each for red, green, blue and alpha, a 16-bit depth buffer and no
        // stencil; these EGL setters must run before a renderer is set.
        setEGLConfigChooser(COLOR_SIZE, COLOR_SIZE, COLOR_SIZE, COLOR_SIZE, DEPTH_SIZE, 0)
        holder.setFormat(PixelFormat.TRANSLUCENT)
        setZOrderOnTop(true)
    }

    open fun finalRelease() {
        LogUtils.debug(TAG, "finalRelease")
        // Queued so the renderer frees its GL objects on the GL thread, where the context is
        // current.
        queueEvent {
            renderer?.release()
        }
    }

    fun notifyConfigChanged() {
        renderer?.notifyConfigChanged()
    }

    override fun onDetachedFromWindow() {
        LogUtils.debug(TAG, "BaseSuperWallpaperGLSurfaceView detached.")
        // The GL thread checks for exit before it drains its queue, so the release is waited for
        // before super stops that thread.
        val released = CountDownLatch(1)
        queueEvent {
            try {
                // The lambda's this is the view, so this block and the one in setAodHeight lock
                // the same monitor.
                synchronized(this) {
                    LogUtils.debug(TAG, "renderer release.")
                    // Folded tablets free GL resources and fold bitmaps separately instead of
                    // calling the full release.
                    if (ScreenUtil.isCouiFoldedTablet(context)) {
                        renderer?.releaseGLResource()
                        renderer?.releaseFoldDeviceBitmapResource()
                    } else {
                        renderer?.release()
                    }
                }
            } finally {
                released.countDown()
            }
        }
        // If the event has not run within RELEASE_WAIT_MS, detaching continues anyway.
        released.await(RELEASE_WAIT_MS, TimeUnit.MILLISECONDS)
        renderMode = RENDERMODE_WHEN_DIRTY
        Choreographer.getInstance().removeFrameCallback(frameCallback)
        super.onDetachedFromWindow()
    }

    fun onSurfaceDestroyRelease() {
        LogUtils.debug(TAG, "BaseSuperWallpaperGLSurfaceView onSurfaceDestroyRelease")
        // Goes through the whole detach path, including stopping the GL thread in super.
        onDetachedFromWindow()
    }

    override fun onVideoFrameAvailable() {
        requestRender()
    }

    open fun resetRenderState() {
        queueEvent {
            renderer?.resetRenderState()
        }
    }

    fun setAodHeight(height: Int, restart: Boolean) {
        queueEvent {
            synchronized(this) {
                LogUtils.debug(TAG, "setAodHeight")
                renderer?.setAodHeight(height, restart)
            }
            // startStage here runs on the GL thread and queues its renderer call behind the
            // current event; the 100 ms debounce can still drop stage 5.
            if (restart) {
                resetRenderState()
                startStage(5)
            }
        }
    }

    override fun setRenderMode(renderMode: Int) {
        // The base view always stays on demand. For example, RENDERMODE_CONTINUOUSLY only posts
        // frameCallback, which then requests a render every frame.
        super.setRenderMode(RENDERMODE_WHEN_DIRTY)
        mHandler.post {
            if (renderMode == RENDERMODE_WHEN_DIRTY) {
                Trace.beginSection("FrameRemove")
                Choreographer.getInstance().removeFrameCallback(frameCallback)
            } else {
                Trace.beginSection("FrameCallback Add")
                Choreographer.getInstance().postFrameCallback(frameCallback)
            }
            Trace.endSection()
        }
    }

    protected val frameCallback: Choreographer.FrameCallback =
        object : Choreographer.FrameCallback {
            override fun doFrame(frameTimeNanos: Long) {
                this@BaseSuperWallpaperGLSurfaceView.requestRender()
                // Re-posting on each frame keeps drawing continuous until removeFrameCallback is
                // called.
                Choreographer.getInstance().postFrameCallback(this)
            }
        }


    open fun setResource(resource: SuperWallpaperResource) {
        LogUtils.debug(TAG, "BaseSuperWallpaperGLSurfaceView setResource")
        queueEvent {
            LogUtils.debug(TAG, "BaseSuperWallpaperGLSurfaceView setResource queueEvent")
            renderer.setSuperWallpaperResource(resource)
        }
    }

    fun setStageCallBack(stageCallback: RendererCallback) {
        queueEvent {
            renderer.setCallback(stageCallback)
        }
    }

    /**
     * 业务层启动壁纸相关动画。
     */
    open fun startStage(stage: Int, firstFrame: Boolean = false) {
        LogUtils.debug(TAG, "startStage: $stage, firstFrame: $firstFrame")

        // 首帧直接启动动画
        if (firstFrame) {
            setRenderMode(RENDERMODE_WHEN_DIRTY)
            resetRenderState()
            queueEvent {
                renderer?.startStage(stage, firstFrame)
                requestRender()
            }
            return
        }

        val now = System.currentTimeMillis()
        // Example: a call at 1000 ms, then stage 2 at 1050 ms, means 50 < 100, so the state is
        // reset first. Stage 5 at 1050 ms is dropped, and lastActionTime stays at 1000.
        if (now - lastActionTime < DEBOUNCE_THRESHOLD) {
            LogUtils.debug(TAG, "UI state interval is too short, reset the rending state.")
            if (stage == 5 || stage == 6) {
                LogUtils.debug(TAG, "deburnin animation should not continue to execute, abort it!")
                return
            }
            resetRenderState()
        }
        lastActionTime = now
        queueEvent {
            renderer?.startStage(stage)
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, w: Int, h: Int) {
        super.surfaceChanged(holder, format, w, h)
        LogUtils.debug(TAG, "BaseSuperWallpaperGLSurfaceView surfaceChanged, width: $w, height: $h")
        // The first change after creation is ignored; later ones reset the state on the GL thread
        // and notify the renderer on the calling thread.
        if (surfaceFirstChanged) {
            surfaceFirstChanged = false
            return
        }

        resetRenderState()
        renderer?.notifySurfaceChanged()
    }

    fun surfaceViewPadOrientationChanged() {
        // Runs on the caller's thread, not queued to the GL thread.
        renderer?.setRenderParamByOrientation()
    }

    companion object {
        protected const val TAG = "BaseSuperWallpaperGLSurfaceView"
        protected const val GL_ES_VERSION = 3
        const val COLOR_SIZE = 8
        const val COLOR_SIZE_10 = 10
        const val ALPHA_SIZE_10 = 2
        const val BUFFER_SIZE = 32
        const val DEPTH_SIZE = 16

        const val DEBOUNCE_THRESHOLD = 100L

        // Bounds the wait for the GL thread, which no longer drains its queue once it has exited.
        private const val RELEASE_WAIT_MS = 1000L
    }
}
