/*
 * Wraps GLSurfaceView to host a VideoRenderer that draws video frames with an OpenGL ES 3 context,
 * rendering only when a frame is requested. A wallpaper SurfaceHolder can be injected so GL draws
 * into it instead of the view's own surface. Size updates and teardown are posted to the GL thread
 * because the renderer's GL objects live there.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.video

import android.content.Context
import android.graphics.SurfaceTexture
import android.opengl.GLSurfaceView
import android.util.AttributeSet
import android.view.SurfaceHolder
import app.common.LogUtils
import java.util.concurrent.CountDownLatch

class VideoGLSurfaceView : GLSurfaceView {
    companion object {
        private const val TAG = "VideoSurfaceView"
    }

    private var renderer: VideoRenderer? = null
    private var wallpaperHolder: SurfaceHolder? = null

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    fun destroy() {
        // Blocks the caller until dispose has run on the GL thread, so this must not be called
        // from that thread or the await never returns.
        val disposed = CountDownLatch(1)
        queueEvent {
            try {
                renderer?.dispose()
            } finally {
                disposed.countDown()
            }
        }
        disposed.await()
        // Runs the GLSurfaceView detach path after renderer cleanup so the GL thread stops only
        // once the renderer has released its objects.
        onDetachedFromWindow()
    }

    private fun init() {
        renderer = VideoRenderer()

        setEGLContextClientVersion(3)
        // Keeps the EGL context across pause so the external texture and SurfaceTexture stay
        // valid.
        preserveEGLContextOnPause = true
        setRenderer(renderer)
        renderMode = RENDERMODE_WHEN_DIRTY
    }

    override fun getHolder(): SurfaceHolder {
        // Falls back to the view's own holder until setHolder supplies one.
        return wallpaperHolder ?: super.getHolder()
    }

    fun getVideoSurfaceTexture(): SurfaceTexture? {
        return renderer?.surfaceTexture
    }

    fun setHolder(holder: SurfaceHolder) {
        wallpaperHolder = holder
    }

    fun setStateCallback(callback: VideoRenderer.StateCallback) {
        renderer?.setCallback(callback)
    }

    fun setVideoSize(width: Int, height: Int) {
        // Queued because the renderer rebuilds its quad with GL calls that need the current
        // context.
        queueEvent {
            LogUtils.debug(TAG, "set video size: $width, $height")
            renderer?.setVideoSize(width, height)
            requestRender()
        }
    }
}
