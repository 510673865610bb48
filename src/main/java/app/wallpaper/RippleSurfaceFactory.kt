/*
 * Supplies EGL window surfaces for a GLSurfaceView, passing a color-space attribute list when the
 * device has the system feature and Configuration reports a wide color gamut screen. If creating
 * with attributes throws IllegalArgumentException, it retries without them and returns null if
 * that also throws. colorSpaceMode is stored and logged, but the attribute list depends only on
 * mSupportsWcg.
 */
package app.wallpaper

import android.content.Context
import android.content.pm.PackageManager
import android.opengl.GLSurfaceView
import android.util.Log
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLDisplay
import javax.microedition.khronos.egl.EGLSurface

open class RippleSurfaceFactory(context: Context) : GLSurfaceView.EGLWindowSurfaceFactory {

    /**
     * Computed once at construction, so later configuration changes are not seen by this instance.
     */
    private var mSupportsWcg: Boolean = isWcgSupported(context)
    private var colorSpaceMode = ColorSpaceMode.DEFAULT

    fun setColorSpaceMode(mode: ColorSpaceMode) {
        colorSpaceMode = mode
    }

    override fun createWindowSurface(
        egl: EGL10?, display: EGLDisplay?,
        config: EGLConfig?, window: Any?
    ): EGLSurface? {
        var sur: EGLSurface? = null
        sur = try {
            Log.d(
                "RippleSurfaceFactory",
                "mIsSupportWCG $mSupportsWcg, colorSpaceMode: $colorSpaceMode"
            )
            // Passing null lets EGL use its default surface attributes.
            val attribs = if (mSupportsWcg) wcgAttribs else null
            egl?.eglCreateWindowSurface(display, config, window, attribs)
        } catch (e: IllegalArgumentException) {
            Log.e("RippleSurfaceFactory", "eglCreateWindowSurface", e)
            try {
                // Second attempt with default attributes, so a rejected color space still yields a
                // surface where possible.
                egl?.eglCreateWindowSurface(display, config, window, null)
            } catch (e2: IllegalArgumentException) {
                Log.e("RippleSurfaceFactory", "eglCreateWindowSurface error2:", e2)
                return null
            }
        }
        return sur
    }

    override fun destroySurface(egl: EGL10?, display: EGLDisplay?, surface: EGLSurface?) {
        egl?.eglDestroySurface(display, surface)
    }

    companion object {
        // 12445 为 EGL_GL_COLORSPACE_KHR，12344 为 EGL_NONE
        private val noAttribs = intArrayOf(12344)

        private val srgbAttribs = intArrayOf(
            12445, 12425, 12344
        )

        private val wcgAttribs = intArrayOf(
            12445, 13456, 12344
        )

        private val bt2020PqAttribs = intArrayOf(
            12445, 13120, 12344
        )

        private val bt2020HlgAttribs = intArrayOf(
            12445, 13632, 12344
        )

        /**
         * Both the named system feature and a wide color gamut screen are required.
         */
        fun isWcgSupported(context: Context): Boolean {
            val packageManager: PackageManager = context.packageManager
            val feature = "oplus.software.display.wcg_2.0_support"
            return packageManager.hasSystemFeature(feature) && context.resources
                .configuration.isScreenWideColorGamut
        }

        enum class ColorSpaceMode {
            DEFAULT, P3, BT2020_PQ, BT2020_HLG
        }
    }
}
