/*
 * Drives a GLSurfaceView renderer on a SurfaceHolder passed in from outside, not on the view's own
 * surface. The controller registers with the ParamsBean for data changes. It builds the
 * DisplaySurfaceView and InteractiveRenderer on the first onSurfaceCreated, then forwards surface,
 * pause and resume events to that view. Once the renderer exists, each frame calls
 * onStartDrawFrame, which advances the shared variable model and then the bean's animations.
 * setFirstFrameCallback has no effect before the first onSurfaceCreated, because the renderer is
 * null until then.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.controller

import android.content.Context
import android.opengl.GLSurfaceView
import android.util.AttributeSet
import android.view.SurfaceHolder

import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.ParamsBean
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.animator.IDataChangeCallback
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.renderer.IFirstFrameCallback
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.renderer.IRenderCallback
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.renderer.InteractiveRenderer

import lifecycle.Disposable

import app.common.LogUtils

import kotlin.math.min

class DisplayController(private val bean: ParamsBean, private val context: Context) :
    IDataChangeCallback,
    Disposable, IRenderCallback {
    companion object {
        private const val TAG = "DisplayController"
    }

    private var displaySurface: SurfaceHolder? = null
    private var interactiveRenderer: InteractiveRenderer? = null
    private var surfaceView: DisplaySurfaceView? = null

    /**
     * Last size given to onSurfaceChanged; both start at 0, so the first call with a nonzero size
     * always goes through.
     */
    private var screenWidth: Int = 0
    private var screenHeight: Int = 0

    init {
        // Registering here means onDataChanged can arrive before any surface exists; in that case
        // it only logs an error.
        bean.registerListener(this)
    }

    private fun createGlSurfaceView() {
        // Runs only when a holder is stored; the surface label lets the inner block refer to that
        // holder as this@surface.
        displaySurface?.run surface@{
            val createGlSurfaceView = DisplaySurfaceView(context, null)
            val renderer = InteractiveRenderer(bean, createGlSurfaceView, this@DisplayController)
            interactiveRenderer = renderer
            createGlSurfaceView.run {
                // Set before any surface callback reaches the view, so its getHolder returns the
                // injected holder instead of its own.
                setHolder(this@surface)
                setEGLContextClientVersion(3)
                // Keeps the EGL context across onPause, so GL resources need not be rebuilt on
                // resume.
                preserveEGLContextOnPause = true
                setRenderer(renderer)
                renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
            }
            surfaceView = createGlSurfaceView
        }
    }

    /**
     * Moves each animation that reports needUpdate to the current time. It returns the smallest
     * delayTime over every animation, updated or not, or Long.MAX_VALUE when the list is empty.
     */
    private fun updateAnimation(): Long {
        val now = System.currentTimeMillis()
        var minDelay = Long.MAX_VALUE
        bean.animationList.forEach {
            if (it.value.needUpdate()) {
                it.value.updateTime(now)
            }
            minDelay = min(it.value.delayTime(now), minDelay)
        }
        return minDelay
    }

    private fun updateGlobalValue(now: Long) {
        bean.variableModel.updateDataPerFrame(now)
    }

    override fun dispose() {
        surfaceView?.releaseRenderer()
    }

    override fun onDataChanged() {
        // Only mode 0 asks the view for a redraw on data changes.
        if (bean.dataUpdateMode == 0) {
            surfaceView?.run {
                LogUtils.debug(TAG, "onDataChanged: requestRender.")
                requestRender()
            } ?: LogUtils.error(TAG, "onDataChanged fail because surfaceView is null.")
        }
    }

    override fun onEndDrawFrame() {
    }

    fun onPause() {
        surfaceView?.onPause()
    }

    fun onResume() {
        bean.variableModel.updateStorageSize()
        surfaceView?.onResume()
    }

    override fun onStartDrawFrame() {
        val currentTimeMillis = System.currentTimeMillis()
        updateGlobalValue(currentTimeMillis)
        updateAnimation()
    }

    fun onSurfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) {
        // Repeated sizes return early, so the bean is reset and the view told only when width or
        // height differs; 1080x2400 reported twice causes one reset.
        if (screenWidth == width && screenHeight == height) {
            return
        }
        bean.resetVariable(width, height)
        screenWidth = width
        screenHeight = height
        LogUtils.debug(
            TAG,
            "on surface changed, width: $width, height: $height, normalize: ${bean.standardWidth.value} x ${bean.standardHeight.value}"
        )
        // holder must not be null whenever the size changes, or the !! throws.
        surfaceView?.surfaceChanged(holder!!, format, width, height)
    }

    fun onSurfaceCreated(surfaceHolder: SurfaceHolder) {
        // On the first surface, the holder is stored and the view and renderer are built. Later
        // surfaces reuse the same view: the old holder gets surfaceDestroyed before the new one is
        // injected and announced with surfaceCreated.
        if (displaySurface == null) {
            displaySurface = surfaceHolder
            createGlSurfaceView()
            surfaceView?.surfaceCreated(surfaceHolder)
        } else {
            LogUtils.debug(TAG, "on new surface created ")
            displaySurface?.run {
                surfaceView?.surfaceDestroyed(this)
            }
            displaySurface = surfaceHolder
            surfaceView?.setHolder(surfaceHolder)
            surfaceView?.surfaceCreated(displaySurface!!)
        }
    }

    fun onSurfaceDestroyed(holder: SurfaceHolder?) {
        // Only the stored holder is forwarded; a destroy for a holder that was already replaced is
        // ignored.
        if (holder == displaySurface) {
            surfaceView?.surfaceDestroyed(holder!!)
        }
    }

    fun setFirstFrameCallback(callback: IFirstFrameCallback) {
        interactiveRenderer?.let {
            it.mEngineCallback = callback
        }
    }

    private inner class DisplaySurfaceView(context: Context, attrs : AttributeSet?) :
        GLSurfaceView(context, attrs) {
        private var holder: SurfaceHolder? = null

        fun releaseRenderer() {
            interactiveRenderer?.dispose()
            // The renderer releases its resources first, then onDetachedFromWindow is called
            // directly, which in GLSurfaceView ends its render thread.
            onDetachedFromWindow()
        }

        fun setHolder(holder: SurfaceHolder) {
            this.holder = holder
        }

        /**
         * Returns the holder from setHolder once one is set, otherwise the view's own.
         */
        override fun getHolder(): SurfaceHolder {
            return if (holder != null) {
                holder!!
            } else {
                super.getHolder()
            }
        }

        override fun onPause() {
            // The renderer is paused before the GL thread, and resumed before the GL thread
            // restarts.
            interactiveRenderer?.onPause()
            super.onPause()
        }

        override fun onResume() {
            interactiveRenderer?.onResume()
            super.onResume()
        }
    }
}
