/*
 * Builds a GLSurfaceView for the photo-frame wallpaper: at construction it sets the EGL config,
 * the window-surface color space and a PhotoFrameRenderer, and afterwards it forwards UI events to
 * that renderer. init stores the HDR and color fields, then calls the base init. It may also
 * install a 10-bit config chooser, and it picks the surface factory's color-space mode from the
 * transfer value. The view draws only on request.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper

import android.content.Context
import android.opengl.EGL14
import android.opengl.GLSurfaceView
import app.wallpaper.RippleSurfaceFactory
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLDisplay

open class PhotoFrameGLSurfaceView : BaseSuperWallpaperGLSurfaceView {

    companion object {
        private const val TAG = "PhotoFrameGLSurfaceView"
    }

    /**
     * Assigned from the constructor arguments at the start of init; the defaults here match those
     * arguments' defaults.
     */
    var isHDR: Boolean = false
    var colorTransfer: Int = 1
    var colorStandard: Int = 1
    var colorRange: Int = 2

    /**
     * Uses init's defaults: configType 8, no HDR, transfer 1, standard 1, range 2.
     */
    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(
        context: Context,
        configType: Int = 8,
        isHDR: Boolean = false,
        colorTransfer: Int = 1,
        colorStandard: Int = 1,
        colorRange: Int = 2
    ) : super(context) {
        init(context, configType, isHDR, colorTransfer, colorStandard, colorRange)
    }

    private fun init(
        context: Context,
        configType: Int = 8,
        isHDR: Boolean = false,
        colorTransfer: Int = 1,
        colorStandard: Int = 1,
        colorRange: Int = 2,
    ) {
        this.isHDR = isHDR
        this.colorTransfer = colorTransfer
        this.colorStandard = colorStandard
        this.colorRange = colorRange

        super.init(context)

        // Only configType 10 installs a chooser here; the default 8 and any other value leave
        // config choice as super.init set it.
        if (configType == 10) {
            // 10-bit RGB config for wide color output
            setEGLConfigChooser(object : GLSurfaceView.EGLConfigChooser {
                override fun chooseConfig(
                    egl: EGL10?,
                    display: EGLDisplay?,
                ): EGLConfig? {
                    val attributes = intArrayOf(
                        EGL10.EGL_RED_SIZE, COLOR_SIZE_10,
                        EGL10.EGL_GREEN_SIZE, COLOR_SIZE_10,
                        EGL10.EGL_BLUE_SIZE, COLOR_SIZE_10,
                        EGL10.EGL_ALPHA_SIZE, ALPHA_SIZE_10,
                        EGL10.EGL_BUFFER_SIZE, BUFFER_SIZE,
                        EGL10.EGL_DEPTH_SIZE, DEPTH_SIZE,
                        EGL10.EGL_STENCIL_SIZE, 8,
                        EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
                        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                        EGL10.EGL_NONE
                    )
                    // Requests a single match. If egl is null or nothing matches, configs[0] stays
                    // null and null is returned.
                    val configs = arrayOfNulls<EGLConfig>(1)
                    val numConfigs = IntArray(1)
                    egl?.eglChooseConfig(display, attributes, configs, 1, numConfigs)
                    return configs[0]
                }
            })
        }
        val factory = RippleSurfaceFactory(context)
        // The mode is set only when isHDR is true. For example, colorTransfer 7 selects
        // BT2020_HLG, while 1, 3 and unlisted values give DEFAULT.
        if (isHDR) {
            // MediaFormat transfer values: 6 = ST2084, 7 = HLG
            val mode = when (colorTransfer) {
                1, 3 -> RippleSurfaceFactory.Companion.ColorSpaceMode.DEFAULT
                6, 7 -> RippleSurfaceFactory.Companion.ColorSpaceMode.BT2020_HLG
                else -> RippleSurfaceFactory.Companion.ColorSpaceMode.DEFAULT
            }
            factory.setColorSpaceMode(mode)
        }
        setEGLWindowSurfaceFactory(factory)
        renderer = PhotoFrameRenderer(context)
        setRenderer(renderer)
        renderMode = RENDERMODE_WHEN_DIRTY
        // Must follow setRenderer, since queueEvent posts to the GL thread that setRenderer
        // creates.
        setVideoFrameCallback(this)
    }

    private fun setVideoFrameCallback(callback: VideoFrameCallback) {
        queueEvent {
            (renderer as PhotoFrameRenderer).setVideoFrameCallback(callback)
        }
    }

    fun onUiStateSceneChanged(uiStateScene: Int) {
        queueEvent {
            (renderer as PhotoFrameRenderer).onUiStateChanged(uiStateScene)
        }
    }

    /**
     * Unlike the other forwarders, this runs on the caller's thread instead of going through
     * queueEvent.
     */
    fun onVisibilityChanged(visible: Boolean) {
        (renderer as PhotoFrameRenderer).onVisibilityChanged(visible)
    }
}
