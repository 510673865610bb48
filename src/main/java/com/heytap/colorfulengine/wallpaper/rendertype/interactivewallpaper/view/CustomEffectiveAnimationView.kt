/*
 * Shows a Lottie animation on a Surface rather than on the view's own canvas. Each onDraw locks a
 * hardware canvas on the current Surface, clears it to transparent, draws the Lottie frame there
 * and posts it. It then releases that Surface and builds a new one from the stored SurfaceTexture
 * for the next frame, so setSurfaceTexture must be called before drawing starts. dispose releases
 * both objects.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.SurfaceTexture
import android.view.Surface
import app.common.StatisticsUtils
import com.airbnb.lottie.LottieAnimationView
import lifecycle.Disposable

class CustomEffectiveAnimationView(context: Context) : LottieAnimationView(context),
    Disposable {

    /**
     * Target of the next frame. It is replaced by a new Surface after every onDraw, so a surface
     * passed to setSurface is used for one frame at most.
     */
    private var mSurface: Surface? = null
    private var mSurfaceTexture: SurfaceTexture? = null
    /**
     * Used only in the crash report message, to identify the animation that failed.
     */
    private var mResPath: String? = null

    override fun dispose() {
        mSurfaceTexture?.release()
        mSurface?.release()
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        try {
            // With no surface set, no frame is drawn on this pass, but a surface is still created
            // from the texture below.
            mSurface?.let { surface ->
                val surfaceCanvas = surface.lockHardwareCanvas()
                // 清除背景透明
                surfaceCanvas.drawColor(0, PorterDuff.Mode.CLEAR)
                // The frame goes into the surface canvas and never into the view's own canvas, so
                // the view itself shows nothing.
                super.onDraw(surfaceCanvas)
                surface.unlockCanvasAndPost(surfaceCanvas)
            }
            // Recreate the surface from the texture for the next frame
            mSurface?.release()
            mSurface = null
            mSurface = Surface(mSurfaceTexture)
        } catch (e: Surface.OutOfResourcesException) {
            e.printStackTrace()
            StatisticsUtils.reportCrashWithMessage(
                "CustomEffectiveAnimationView onDraw failed, path: $mResPath", e
            )
        }
    }

    fun setSurface(surface: Surface) {
        this.mSurface = surface
    }

    fun setSurfaceTexture(surfaceTexture: SurfaceTexture) {
        this.mSurfaceTexture = surfaceTexture
    }

    fun setResPath(path: String?) {
        mResPath = path
    }
}
