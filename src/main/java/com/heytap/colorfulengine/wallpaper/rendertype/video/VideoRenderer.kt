/*
 * Draws video frames onto a GL surface, scaled so the video covers the whole surface.
 * onSurfaceCreated builds the shader program, an external OES texture and a SurfaceTexture over
 * it, then notifies the StateCallback so a frame source can be attached. The surface size from
 * onSurfaceChanged and the video size from setVideoSize must both be known before adjustVideoSize
 * builds the quad; whichever arrives second triggers it. onDrawFrame then latches the newest
 * frame, applies its transform matrix and draws the quad.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.video

import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.os.Process
import app.common.LogUtils
import app.common.UIFirstUtil
import app.render2.TextureQuad
import shader.ShaderProgram
import render.Texture2
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.element.BaseElement
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.glsl.ShaderBuilder
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import lifecycle.Disposable
import lifecycle.ProgramFactory

class VideoRenderer : GLSurfaceView.Renderer, Disposable {
    companion object {
        private const val TAG = "VideoRenderer"
    }

    private var videoDrawer: TextureQuad? = null // for draw video
    private var videoProgram: ShaderProgram? = null // for draw video

    private var texture: Texture2? = null
    var surfaceTexture: SurfaceTexture? = null
        private set

    private var callback: StateCallback? = null
    private val uvMatrix = FloatArray(16)

    private var videoWidth = 0
    private var videoHeight = 0

    private var surfaceWidth = 0
    private var surfaceHeight = 0

    /**
     * Picks the larger of the width and height ratios so the video fills the surface and the
     * overflow on the other axis is cut off by the viewport. Example: surface 1080x2400, video
     * 1920x1080 gives ratios 0.5625 and about 2.222, so the size becomes about 4267x2400 and the
     * scales are about 7.90 and 2. Callers only reach this when all four sizes are non-zero, so no
     * division is by zero.
     */
    private fun adjustVideoSize() {
        LogUtils.debug(
            TAG,
            "adjust size, video:$videoWidth x $videoHeight, surface: $surfaceWidth x $surfaceHeight"
        )
        val canvasRatio = surfaceWidth.toFloat().div(videoWidth)
        val textureRatio = surfaceHeight.toFloat().div(videoHeight)
        val scaledWidth: Float
        val scaledHeight: Float
        if (canvasRatio > textureRatio) {
            scaledWidth = surfaceWidth.toFloat()
            scaledHeight = videoHeight * canvasRatio
        } else {
            scaledWidth = videoWidth * textureRatio
            scaledHeight = surfaceHeight.toFloat()
        }
        // The quad's unscaled extent is treated as the 2-unit clip-space span, so a scale of 2
        // exactly fills that axis.
        val scaleW = scaledWidth / surfaceWidth * 2
        val scaleH = scaledHeight / surfaceHeight * 2
        // The previous quad is released before its replacement is built, so repeated resizes do
        // not accumulate buffers.
        videoDrawer?.dispose()
        videoDrawer = TextureQuad(false, scaleW, scaleH).also {
            videoProgram?.run {
                it.setAttributes(getAttribLocation("a_position"), getAttribLocation("a_texCoord0"))
            }
        }
        Matrix.setIdentityM(uvMatrix, 0)
    }

    // Disposable
    override fun dispose() {
        // Removes the key-thread registration made in onSurfaceCreated, using the same id.
        UIFirstUtil.removeKeyThread2(Process.myTid(), 5012)
        videoDrawer?.dispose()
    }

    // GLSurfaceView.Renderer
    override fun onDrawFrame(gl: GL10?) {
        // No quad exists until both sizes are known, so frames are skipped until then.
        videoDrawer ?: return
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        surfaceTexture?.apply {
            // Latches the newest frame into the external texture. The frame's own transform matrix
            // then replaces the identity for use as the shader's uv matrix.
            updateTexImage()
            Matrix.setIdentityM(uvMatrix, 0)
            getTransformMatrix(uvMatrix)
        }
        videoProgram?.run {
            use()
            setUniformMatrix4("uv_matrix", uvMatrix)

            texture?.run {
                activate()
                GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
            }
            // The sampler reads texture unit 0.
            setUniformInt("u_texture_2D", 0)


            videoDrawer?.draw()
            unuse()
        }
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        LogUtils.debug(TAG, "on surface onSurfaceChanged")
        GLES20.glViewport(0, 0, width, height)
        surfaceWidth = width
        surfaceHeight = height
        // A resize rebuilds the quad only if a video size has already arrived. Otherwise
        // setVideoSize builds it later.
        if (videoWidth != 0 && videoHeight != 0) {
            adjustVideoSize()
        }
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        LogUtils.debug(TAG, "on surface created")
        // Registers this GL thread under the same id that dispose later removes.
        UIFirstUtil.reportKeyThread2(Process.myTid(), "VideoCodec", 5012)
        GLES20.glClearColor(0f, 0f, 0f, 1f)

        val vertexShader = ShaderBuilder.generateVertexShader(true, false, false, false, true)
        val fragmentShader = ShaderBuilder.generateFragmentShader(
            BaseElement.ShaderType.LOTTIE,
            false
        )

        videoProgram = ShaderProgram(
            ProgramFactory.ShaderCompiler.createProgram(
                vertexShader,
                fragmentShader
            )
        )

        // SurfaceTexture frames can only be sampled through an external OES texture, so the
        // texture is created with that target.
        texture = Texture2(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, null)
        val textureId = texture!!.textureId
        surfaceTexture = SurfaceTexture(textureId)
        // Fires here if a callback was set before the surface existed. setCallback covers the
        // opposite order.
        callback?.onSurfaceTexturePrepare()
    }

    fun setCallback(callback: StateCallback?) {
        this.callback = callback
        // If the SurfaceTexture already exists, the new callback is notified at once. This way it
        // fires whether it is set before or after surface creation.
        if (surfaceTexture != null && callback != null) {
            callback.onSurfaceTexturePrepare()
        }
    }

    fun setVideoSize(width: Int, height: Int) {
        videoWidth = width
        videoHeight = height
        if (surfaceWidth != 0 && surfaceHeight != 0) {
            adjustVideoSize()
        }
    }

    /**
     * Signals that the SurfaceTexture exists, so the caller can fetch it through
     * getVideoSurfaceTexture and feed frames into it.
     */
    interface StateCallback {
        fun onSurfaceTexturePrepare()
    }
}
