/*
 * Draws a crop of an image, mixed with a blurred copy by blurProgress, into a framebuffer object
 * the size of the output surface, and returns that FBO's texture. calcUvBuffer turns an
 * android.graphics.Matrix plus the image, origin-surface and output-surface sizes into texture
 * coordinates, so only the visible part of the image is sampled, fitted to the output aspect.
 * setSurface must come before draw, because it creates the FBO that draw dereferences with !!.
 * setSampleTexture and setOriginSurfaceSize supply the sizes the UV maths divides by.
 */
package com.oplus.uiphy.effect.patternglass.render.programs

import android.graphics.Matrix
import android.opengl.GLES20
import android.util.Log
import com.oplus.uiphy.effect.patternglass.render.egl.EGLProgram
import com.oplus.uiphy.effect.patternglass.render.egl.EGLUtil
import kotlin.math.max
import kotlin.math.min

internal class ImageProgram(vertexShader: String, fragmentShader: String, private val name: String) :
    EGLProgram(vertexShader, fragmentShader, name) {

    companion object {
        private const val SOURCE_TEX = "u_SrcTex"
        private const val BLUR_TEX = "u_BlurTex"
        private const val BLUR_PROGRESS = "u_BlurProgress"
        private const val DEVIATION = 5
    }

    private var mSourceTexture: Int = 0
    private var mBlurTexture: Int = 0
    private var mSourceFbo: FBO? = null

    private var mSurfaceWidth: Int = 1080
    private var mSurfaceHeight: Int = 2400
    private var mOriginSurfaceWidth = 0
    private var mOriginSurfaceHeight = 0

    private var mImageWidth: Int = 0
    private var mImageHeight: Int = 0

    private val vertexCoords = floatArrayOf(
        -1f, -1f, 0f,//左下
        -1f, 1f, 0f,//左上
        1f, 1f, 0f,//右上
        1f, -1f, 0f//右下
    )
    private val uvCoords = floatArrayOf(
        0f, 0f,
        0f, 1f,
        1f, 1f,
        1f, 0f
    )

    private val vertexBuffer = EGLUtil.createBuffer(vertexCoords)
    private var uvBuffer = EGLUtil.createBuffer(uvCoords)

    private var vertexHandle = GLES20.glGetAttribLocation(programID, "aPos")
    private var uvHandle = GLES20.glGetAttribLocation(programID, "aUv")

    /**
     * Builds a new uvBuffer on each call from the matrix's scale (indices 0 and 4) and translation
     * (indices 2 and 5). Skew and perspective entries are ignored.
     */
    private fun calcUvBuffer(matrix: Matrix) {
        uvBuffer.clear()
        val matrixArray = FloatArray(9)
        matrix.getValues(matrixArray)

        val zeroX = 0f
        val zeroY = 0f
        val surfaceWidth = mOriginSurfaceWidth.toFloat()
        val surfaceHeight = mOriginSurfaceHeight.toFloat()

        // TODO 后续可以做成类似OpenBLur库的可调节背景的偏移
        val translateX = matrixArray[2]
        val translateY = matrixArray[5]
        val scaleX = matrixArray[0]
        val scaleY = matrixArray[4]
        // For example, with image width 2160, scaleX 0.5 and translateX -270, u0 = 270/1080 =
        // 0.25, and an origin width of 540 gives u1 = 0.75.
        var u0 = max(0f, (zeroX - translateX) / (scaleX * mImageWidth))
        var u1 = min(1f, u0 + surfaceWidth / (scaleX * mImageWidth))

        // 偏移越大，值域越小
        var v0 = min(1f, 1 - (zeroY - translateY) / (scaleY * mImageHeight))
        var v1 = max(0f, v0 - surfaceHeight / (scaleY * mImageHeight))

        // Center-crop the UV range to the aspect ratio of the output surface
        val scaledHeight = (mSurfaceHeight * mOriginSurfaceWidth).toFloat() / mSurfaceWidth
        if (scaledHeight < surfaceHeight) {
            // 横向缩放时，按横向缩放比求纵向值域
            val halfV = (v0 - v1) * 0.5f
            val midV = v1 + halfV
            // In that example 1200/2400 halves the v range around its midpoint.
            val newHalfV = halfV * (scaledHeight / surfaceHeight)
            v1 = midV - newHalfV
            v0 = midV + newHalfV
        } else {
            // 纵向缩放时，按纵向缩放比求横向值域
            val halfU = (u1 - u0) * 0.5f
            val midU = u0 + halfU
            val newHalfU = halfU * (surfaceHeight / scaledHeight)
            u1 = newHalfU + midU
            u0 = midU - newHalfU
        }

        // The corner order matches vertexCoords, so bottom-left gets (u0, v1).
        val newUVData = floatArrayOf(
            u0, v1,
            u0, v0,
            u1, v0,
            u1, v1
        )
        uvBuffer = EGLUtil.createBuffer(newUVData)
    }

    //图片-texture  通过vertex uv --- 画到mSourceFBO 通过新的fb生成 （mSourceFBO.texture）
    fun draw(blurProgress: Float, matrix: Matrix): Int {
        if (mSurfaceWidth == 0 || mSurfaceHeight == 0) {
            throw IllegalArgumentException("surface is not set")
        }
        calcUvBuffer(matrix)
        // Throws NullPointerException if setSurface has not created the FBO.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mSourceFbo!!.framebuffer)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        GLES20.glViewport(0, 0, mSurfaceWidth, mSurfaceHeight)
        use()

        setTexture(SOURCE_TEX, mSourceTexture, 0)
        setTexture(BLUR_TEX, mBlurTexture, 1)
        setUniform(BLUR_PROGRESS, blurProgress)

        GLES20.glEnableVertexAttribArray(vertexHandle)
        GLES20.glVertexAttribPointer(
            vertexHandle, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer
        )
        GLES20.glEnableVertexAttribArray(uvHandle)
        GLES20.glVertexAttribPointer(
            uvHandle, 2, GLES20.GL_FLOAT, false, 0, uvBuffer
        )

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4)
        unUse()
        // The default framebuffer is bound again so later draws do not go into the FBO by
        // accident.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        return mSourceFbo!!.texture
    }

    override fun release() {
        mSourceFbo?.release()
        vertexBuffer.clear()
        uvBuffer.clear()

        // This object owns the source and blur textures and frees them here.
        EGLUtil.releaseTexture(mSourceTexture)
        EGLUtil.releaseTexture(mBlurTexture)

        deleteProgram()
    }

    fun setOriginSurfaceSize(surfaceWidth: Int, surfaceHeight: Int) {
        // A zero size falls back to the current output size, which is 1080x2400 before setSurface.
        // This keeps the UV division from collapsing.
        if (surfaceWidth == 0 || surfaceHeight == 0) {
            mOriginSurfaceWidth = mSurfaceWidth
            mOriginSurfaceHeight = mSurfaceHeight
            Log.e(
                "EGLProgram",
                "originSurface is 0, use default surface size($mSurfaceWidth, $mSurfaceHeight)"
            )
            return
        }
        mOriginSurfaceWidth = surfaceWidth
        mOriginSurfaceHeight = surfaceHeight
        Log.d("EGLProgram", "set origin surface size [$surfaceWidth, $surfaceHeight]")
    }

    fun setSampleTexture(sourceTexture: Int, blurTexture: Int, width: Int, height: Int) {
        // The old source texture is released before it is replaced. The old blur texture is only
        // freed in release.
        EGLUtil.releaseTexture(mSourceTexture)
        mSourceTexture = sourceTexture
        mBlurTexture = blurTexture
        mImageWidth = width
        mImageHeight = height
        Log.d("EGLProgram", "set origin image size [$width, $height]")
    }

    fun setSurface(surfaceWidth: Int, surfaceHeight: Int) {
        mSurfaceWidth = surfaceWidth
        mSurfaceHeight = surfaceHeight

        // The FBO is recreated at the new size, and the old one is freed first.
        mSourceFbo?.release()

        mSourceFbo = EGLUtil.createFrameBuffer(mSurfaceWidth, mSurfaceHeight)

        Log.d("EGLProgram", "setSurface: [$mSurfaceWidth, $mSurfaceHeight]")
    }
}
