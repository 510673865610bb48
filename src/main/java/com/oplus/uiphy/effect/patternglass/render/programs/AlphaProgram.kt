/*
 * Composites two textures onto the window surface with a full-screen quad. The caller first gets a
 * framebuffer from getSourceFrameBuffer and renders the source image into it, then passes a second
 * texture to setTargetTexture. It then calls draw each frame with a progress and a scale, which
 * the shader receives as uProgress and uScale. getSourceFrameBuffer and setSurface both store the
 * surface size that becomes draw's viewport. The program owns the source FBO and the target
 * texture and frees both in release.
 */
package com.oplus.uiphy.effect.patternglass.render.programs

import android.opengl.GLES20
import android.util.Log
import com.oplus.uiphy.effect.patternglass.render.egl.EGLProgram
import com.oplus.uiphy.effect.patternglass.render.egl.EGLUtil

class AlphaProgram(vertexShader: String, fragmentShader: String, private val name: String) :
    EGLProgram(vertexShader, fragmentShader, name) {
    /**
     * Offscreen target whose texture draw samples as uSrc on unit 0; it stays null until
     * getSourceFrameBuffer runs, so draw throws before that call.
     */
    private var mSourceFbo: FBO? = null
    /**
     * Texture sampled as uTar on unit 1; the value 0 means none and skips the release calls.
     */
    private var mTargetTexture: Int = 0
    private var mSurfaceWidth: Int = 0
    private var mSurfaceHeight: Int = 0
    /**
     * Clip-space corners in fan order bottom-left, top-left, top-right, bottom-right, so four
     * vertices cover the whole viewport as two triangles.
     */
    private val vertexCoords = floatArrayOf(
        -1.0f, -1.0f, 0.0f,
        -1.0f, 1.0f, 0.0f,
        1.0f, 1.0f, 0.0f,
        1.0f, -1.0f, 0.0f
    )
    /**
     * One UV per corner in the same order, mapping the quad onto the full 0..1 texture range.
     */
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
     * Attribute locations are looked up once at construction, so a GL context must be current when
     * this object is built.
     */
    private var vertexHandle = GLES20.glGetAttribLocation(getProgramID(), "aPos")
    private var uvHandle = GLES20.glGetAttribLocation(getProgramID(), "aUv")

    /**
     * Binds framebuffer 0 so the result goes to the window surface; the source FBO is only read
     * here, never drawn into.
     */
    fun draw(progress: Float, aScale: Float) {

        // 使用着色程序
        use()

        // 使用默认FBO
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)

        // 设置要绘制的窗口
        GLES20.glViewport(0, 0, mSurfaceWidth, mSurfaceHeight)

        // 清理颜色缓冲区
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)

        // 设置模型源纹理图
        setTexture("uSrc", mSourceFbo!!.texture, 0)

        // 设置目标纹理图
        setTexture("uTar", mTargetTexture, 1)

        // 透明度进度
        setUniform("uProgress", progress)
        // 纹理缩放
        setUniform("uScale", aScale)

        // 传入定点坐标
        GLES20.glEnableVertexAttribArray(vertexHandle)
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

        // 绘制，由两个三角形构成
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4)
        unUse()
    }

    /**
     * Records the size and replaces the source FBO with one of that size, returning its
     * framebuffer id for the caller to render into. The old FBO is released first, so repeated
     * calls on resize do not keep earlier buffers.
     */
    fun getSourceFrameBuffer(width: Int, height: Int): Int {
        mSurfaceWidth = width
        mSurfaceHeight = height
        mSourceFbo?.release()
        mSourceFbo = EGLUtil.createFrameBuffer(width, height)
        Log.d(
            "EGLProgram",
            "getSourceFrameBuffer[${mSourceFbo!!.framebuffer}] " + "size($width, $height)"
        )
        return mSourceFbo!!.framebuffer
    }

    override fun release() {
        // 清理纹理
        if (mTargetTexture != 0) {
            EGLUtil.releaseTexture(mTargetTexture)
        }
        // 释放FBO
        mSourceFbo?.release()
        // 释放缓冲
        vertexBuffer.clear()
        // 释放缓冲
        uvBuffer.clear()
        // 释放程序
        deleteProgram()
        Log.d("EGLProgram", "${name} program release resource")
    }

    /**
     * Changes only the viewport size used by draw; the source FBO keeps the size it was given in
     * getSourceFrameBuffer.
     */
    fun setSurface(width: Int, height: Int) {
        mSurfaceWidth = width
        mSurfaceHeight = height
        Log.d("EGLProgram", "${name} program setSurface: [$width, $height]")
    }

    /**
     * Takes ownership of textureId: the texture held before is released before it is replaced, and
     * release frees the current one.
     */
    fun setTargetTexture(textureId: Int) {
        if (mTargetTexture != 0) {
            EGLUtil.releaseTexture(mTargetTexture)
        }
        mTargetTexture = textureId
    }

    companion object {
        private const val SOURCE_TEX = "uSrc"
        private const val TARGET_TEX = "uTar"
        private const val TEXTURE_SCALE = "uScale"
        private const val ALPHA_PROGRESS = "uProgress"
    }
}
