/*
 * Sets up the wallpaper engine's GLSurfaceView for the ripple effect and passes touch and
 * lifecycle calls to the RippleGLRenderer it creates. Setup runs once, from the constructor. If
 * the engine is not a WallpaperEngine, or its view already has a renderer, no renderer is made;
 * touches then do nothing, and resume and pause reach only the view, if any. Destroy disposes the
 * renderer without pausing the view.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.ripplewallpaper

import android.content.Context
import android.opengl.GLSurfaceView
import android.service.wallpaper.WallpaperService.Engine
import android.view.MotionEvent
import app.common.LogUtils
import app.wallpaper.RippleSurfaceFactory
import com.heytap.colorfulengine.wallpaper.CwpService.WallpaperEngine
import com.heytap.colorfulengine.wallpaper.CwpService.WallpaperEngine.WallpaperGLSurfaceView
import com.heytap.colorfulengine.wallpaper.rennerix.EglContextFactory

/*
 * @Description 水波纹壁纸入口类
 */
open class RippleElement(
    val context: Context,
    val paramsBean: ParamsBean,
    engine: Engine
) {

    companion object  {
        const val TAG = "RippleElement"

        //配置参数
        const val RED_SIZE = 8
        const val GREEN_SIZE = 8
        const val BLUE_SIZE = 8
        const val ALPHA_SIZE = 0
        const val STENCIL_SIZE = 0
        const val DEPTH_SIZE = 16
    }

    private var surfaceView: WallpaperGLSurfaceView? = null
    private var renderer: RippleGLRenderer? = null

    /**
     * 引擎被销毁
     */
    private var isDestroyed = false
    private var isVisible = false

    /**
     * Appends the instance hash code so logs from several elements can be told apart.
     */
    val logTag get() = TAG + "-" + hashCode()

    init {
        initGLRender(engine)
    }

    private fun initGLRender(engine: Engine) {
        surfaceView = (engine as? WallpaperEngine)?.glSurfaceView
        surfaceView?.let {
            // The view may already carry a renderer from an earlier element. GLSurfaceView accepts
            // setRenderer only once, so setup stops here and renderer stays null.
            if (it.hasRenderer()) {
                LogUtils.debug(logTag, "initGLRender: glSurfaceView has set renderer.")
                return
            }
            LogUtils.debug(logTag, "initGLRender.")
            with (it) {
                setEGLContextClientVersion(3)
                preserveEGLContextOnPause = true
                // Arguments run red, green, blue, alpha, depth, stencil: an RGB888 surface with a
                // 16-bit depth buffer and no alpha or stencil.
                setEGLConfigChooser(
                    RED_SIZE,
                    GREEN_SIZE,
                    BLUE_SIZE,
                    ALPHA_SIZE,
                    DEPTH_SIZE,
                    STENCIL_SIZE
                )
                setEGLContextFactory(EglContextFactory())
                setEGLWindowSurfaceFactory(RippleSurfaceFactory(this.context!!))
                RippleGLRenderer(this, paramsBean).also {
                    renderer = it
                    setRenderer(it)
                }
                // The render mode may only be set after setRenderer. With WHEN_DIRTY, frames are
                // drawn on request rather than continuously.
                renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
            }
        } ?: LogUtils.debug(logTag, "initGLRender: glSurfaceView is null.")
    }

    fun handleTouchEvent(e: MotionEvent) {
        renderer?.handleTouchEvent(e)
    }

    open fun onResume() {
        isVisible = true
        surfaceView?.onResume()
        renderer?.onResume()
    }

    open fun onPause() {
        isVisible = false
        surfaceView?.onPause()
        renderer?.onPause()
    }

    open fun onDestroy() {
        isDestroyed = true
        renderer?.dispose()
        renderer = null
    }
}
