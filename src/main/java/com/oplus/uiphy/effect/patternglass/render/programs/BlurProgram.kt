/*
 * Runs a separable Gaussian blur on a texture in two passes through a pair of offscreen
 * framebuffers. createBlurFBO sizes both buffers and must run before drawBlurTexture.
 * drawBlurTexture derives sigma and normalizing factors from the radius on the CPU, draws the
 * source horizontally into buffer A, then draws A vertically into buffer B and returns B's
 * texture. Sigma is radius / 3, and step sets the spacing between taps, scaled down for textures
 * smaller than 1080x1920. draw only submits the quad, so the program must already be in use and a
 * framebuffer bound.
 */
package com.oplus.uiphy.effect.patternglass.render.programs

import android.opengl.GLES20
import android.util.Log
import com.oplus.uiphy.effect.patternglass.PatternArgs
import com.oplus.uiphy.effect.patternglass.render.egl.EGLProgram
import com.oplus.uiphy.effect.patternglass.render.egl.EGLUtil
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

class BlurProgram(vertexShader: String, fragmentShader: String, private val name: String) :
    EGLProgram(vertexShader, fragmentShader, name) {
    /**
     * Holds the horizontal pass result; B holds the final result, and its texture is what
     * drawBlurTexture returns, so that texture stays owned by this program.
     */
    private var mBlurFBOA: FBO? = null
    private var mBlurFBOB: FBO? = null
    /**
     * Size set by createBlurFBO, used both for the viewport and for the texel offsets.
     */
    private var mSrcTextureWidth: Int = 0
    private var mSrcTextureHeight: Int = 0
    private val vertexCoords = floatArrayOf(
        -1.0f, -1.0f, 0.0f,
        -1.0f, 1.0f, 0.0f,
        1.0f, 1.0f, 0.0f,
        1.0f, -1.0f, 0.0f
    )
    private val uvCoords = floatArrayOf(
        0.0f, 0.0f,
        0.0f, 1.0f,
        1.0f, 1.0f,
        1.0f, 0.0f
    )
    // 定点缓冲数据
    private val vertexBuffer = EGLUtil.createBuffer(vertexCoords)
    // UV 数据传入着色器变量
    private val uvBuffer = EGLUtil.createBuffer(uvCoords)
    /**
     * Looked up once at construction, which needs a current GL context.
     */
    private var vertexHandle = GLES20.glGetAttribLocation(getProgramID(), "aPos")
    private var uvHandle = GLES20.glGetAttribLocation(getProgramID(), "aUv")

    /**
     * Returns a UV-unit offset for one pass. isVertical=true fills only the second (v)
     * component, divided by height. false fills only the first (u) component, divided by width. If
     * either side is below 1080x1920, the step shrinks by the smaller ratio. For example, 540x960
     * with step 2 gives factor 0.5 and u offset 2*0.5/540 ≈ 0.00185.
     */
    private fun calcBlurOffset(
        isVertical: Boolean,
        step: Int,
        textureWidth: Int,
        textureHeight: Int
    ): FloatArray {
        // 以 1080x1920 为基准，较小的纹理按比例缩小步长
        var factor = 1.0f
        // Example: 1080x1080 gives ratios 1.0 and 0.5625, so factor 0.5625, and with step 2 the
        // horizontal offset is 2*0.5625/1080 ≈ 0.00104. Textures at or above both limits keep
        // factor 1, so the step is never enlarged.
        if (textureWidth < 1080 || textureHeight < 1920) {
            val widthRatio = textureWidth / 1080.0f
            val heightRatio = textureHeight / 1920.0f
            Log.e("EGLProgram", "BlurProgram widthRatio: $widthRatio, heightRatio: $heightRatio")
            factor = min(widthRatio, heightRatio)
        }
        val offset = floatArrayOf(
            if (isVertical) 0.0f else step * factor / textureWidth,
            if (isVertical) step * factor / textureHeight else 0.0f
        )
        Log.d("EGLProgram", "BlurProgram calcBlurOffset\uff1a${offset.contentToString()}")
        return offset
    }

    /**
     * Returns 1/(2σ²) with σ = radius/3; radius 3 gives σ 1 and a result of 0.5. Radius 0 divides
     * by zero and yields Infinity.
     */
    private fun calcBlurSigmaFactor(radius: Int): Float {
        return (1.0f / (2.0f * (radius * BLUR_RADIUS_FACTOR).toDouble().pow(2.0).toFloat()))

    }

    /**
     * sqrt(π / (1/(2σ²))) equals sqrt(2πσ²), so this is the normal density peak divided by the tap
     * sum. Radius 3 gives 0.3989/0.9908 ≈ 0.4026, and weights built as in calcBlurWeightSum then
     * add up to 1.
     */
    private fun calcBlurWeightFactor(radius: Int, sum: Float): Float {
        return (1.0f / sqrt(
            Math.PI / (1.0f / (2.0f * (radius * BLUR_RADIUS_FACTOR).toDouble()
                .pow(2.0)
                .toFloat()))
        ).toFloat() / sum)
    }

    /**
     * Sums normal-density weights for taps −(radius−1)..(radius−1), counting the center once and
     * each side twice. Radius 3 (σ 1): 0.3989 + 0.4839 + 0.1080 ≈ 0.9908. Radius 1 gives the
     * center weight alone; below 1 returns 0.
     */
    private fun calcBlurWeightSum(radius: Int): Float {
        if (radius < 1) {
            return 0.0f
        }
        var sum = 0.0f
        // sigma holds 1/(2σ²), the value calcBlurSigmaFactor returns, so exp(-i²·sigma) is the
        // Gaussian falloff at distance i.
        val sigma =
            1.0f / (2.0f * (radius * BLUR_RADIUS_FACTOR).toDouble().pow(2.0).toFloat())
        // Density at the center tap, 1/sqrt(2πσ²).
        val first = 1.0f / sqrt(Math.PI / sigma).toFloat()
        sum += first
        for (i in 1 until radius) {
            sum += exp(-i.toDouble().pow(2.0).toFloat() * sigma) * first * 2
        }
        return sum
    }

    /**
     * Releases any earlier pair before allocating, so a call after a size change replaces both
     * buffers; both take the source texture size.
     */
    fun createBlurFBO(textureWidth: Int, textureHeight: Int) {
        mBlurFBOA?.release()
        mBlurFBOB?.release()
        mBlurFBOA = EGLUtil.createFrameBuffer(textureWidth, textureHeight)
        mBlurFBOB = EGLUtil.createFrameBuffer(textureWidth, textureHeight)
        mSrcTextureWidth = textureWidth
        mSrcTextureHeight = textureHeight
        Log.d("EGLProgram", "create blur FBO size($textureWidth, $textureHeight)")
    }

    /*
        注意：本渲染用到了FBO，请注意FBO使用近况
     */
    fun draw() {
        // 传入定点坐标
        GLES20.glEnableVertexAttribArray(vertexHandle)
        // Uses whatever program and framebuffer are current; drawBlurTexture sets both before each
        // call.
        GLES20.glVertexAttribPointer(
            vertexHandle,
            3,
            GLES20.GL_FLOAT,
            false,
            0,
            vertexBuffer
        )

        // 传入UV坐标
        GLES20.glEnableVertexAttribArray(uvHandle)
        GLES20.glVertexAttribPointer(
            uvHandle,
            2,
            GLES20.GL_FLOAT,
            false,
            0,
            uvBuffer
        )
        // 绘制
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4)
    }

    /**
     * Throws if blur is null, or if either buffer is missing because createBlurFBO has not run or
     * a temp buffer was released.
     */
    fun drawBlurTexture(blur: PatternArgs.Blur?, sourceTexture: Int): Int {
        val step = blur!!.step
        val radius = blur.radius
        Log.d("EGLProgram", "drawBlurTexture (step:${step}  radius:${radius})")
        val weightSum = calcBlurWeightSum(radius)
        val sigmaFactor = calcBlurSigmaFactor(radius)
        val weightFactor = calcBlurWeightFactor(radius, weightSum)
        val verticalOffset = calcBlurOffset(true, step, mSrcTextureWidth, mSrcTextureHeight)
        val horizontalOffset = calcBlurOffset(false, step, mSrcTextureWidth, mSrcTextureHeight)
        use() // 使用着色程序
        GLES20.glViewport(0, 0, mSrcTextureWidth, mSrcTextureHeight)
        // Both clears below fill their buffer with transparent black before drawing.
        GLES20.glClearColor(0f, 0f, 0f, 0f)
        // Radius, sigma and weight uniforms are shared by both passes; only the offset and the
        // input texture change between them.
        setUniform(BLUR_RADIUS, radius.toFloat())
        setUniform(BLUR_SIGMA_FACTOR, sigmaFactor)
        setUniform(BLUR_WEIGHT_FACTOR, weightFactor)

        val fbo1: FBO = mBlurFBOA!!
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo1.framebuffer)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        // First pass: reads the source texture with the horizontal offset into A.
        setUniform(BLUR_OFFSET, horizontalOffset)
        setTexture(DIFFUSE_TEX, sourceTexture, 0)
        draw()

        val fbo2: FBO = mBlurFBOB!!
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo2.framebuffer)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        // Second pass reads A's result with the vertical offset, so B holds the blur along both
        // axes.
        setUniform(BLUR_OFFSET, verticalOffset)
        setTexture(DIFFUSE_TEX, fbo1.texture, 0)
        draw()
        unUse()
        return fbo2.texture
    }

    /**
     * Deletes the program only when its id is nonzero, then releases both buffers.
     */
    override fun release() {
        if (getProgramID() != 0) {
            GLES20.glDeleteProgram(getProgramID())
        }

        mBlurFBOA?.release()
        mBlurFBOB?.release()
        Log.d("EGLProgram", "release blurProgram gl resources")
    }

    /**
     * Frees A and sets it to null, so drawBlurTexture throws until createBlurFBO rebuilds the
     * pair; B and the texture last returned are not touched.
     */
    fun releaseTempFrameBufferA() {
        mBlurFBOA?.release()
        mBlurFBOA = null
    }

    /**
     * Frees B, the buffer whose texture drawBlurTexture last returned, and sets it to null, so
     * drawBlurTexture throws until createBlurFBO runs again.
     */
    fun releaseTempFrameBufferB() {
        mBlurFBOB?.release()
        mBlurFBOB = null
    }

    companion object {
        private const val BLUR_OFFSET: String = "uBlurOffset"
        private const val BLUR_RADIUS: String = "uBlurRadius"
        private const val BLUR_SIGMA_FACTOR: String = "uBlurSigmaFactor"
        private const val BLUR_WEIGHT_FACTOR: String = "uBlurWeightFactor"
        private const val DIFFUSE_TEX: String = "uDiffuseTex"
        /**
         * σ = radius × 1/3, so the farthest taps at radius−1 reach just under 3σ.
         */
        private const val BLUR_RADIUS_FACTOR: Float = 0.33333334f
    }
}
