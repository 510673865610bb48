/*
 * Draws the ripple wallpaper as one full-screen quad. The quad shows a background bitmap texture
 * on unit 0, blended with the kelvin_wake algorithm's output texture on unit 1 while the algorithm
 * reports a nonzero state. The base ICGLRenderer runs the algorithm and then calls onPostICExecute
 * to draw. Program, quad buffers and background texture are rebuilt each time the surface is
 * created. Rendering resumes on touch down and is stopped, via the main thread, once the algorithm
 * state drops to 0.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.ripplewallpaper

import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.view.MotionEvent
import app.common.GlUtil
import app.common.flipBitmapVertically
import app.common.LogUtils
import app.common.UIFirstUtil
import app.compute.KelvinWakeParams
import com.heytap.colorfulengine.wallpaper.rennerix.ICDataBean
import com.heytap.colorfulengine.wallpaper.rennerix.ICGLRenderer
import com.rennerix.RenneRixApi
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.IntBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

open class RippleGLRenderer(
    glSurfaceView: GLSurfaceView,
    val paramsBean: ParamsBean
) : ICGLRenderer(glSurfaceView) {

    companion object {
        private const val TAG = "RippleGLRenderer"

        const val VERTICES_COUNT = 4
        /**
         * Byte size of the vertex data: 4 vertices × 4 floats × 4 bytes = 64.
         */
        const val ARRAY_BUFFER_VERTICES_CAPCITY = VERTICES_COUNT * 4 * 4
        /**
         * Floats per vertex, so the attribute stride is 4 × 4 bytes = 16.
         */
        const val ARRAY_BUFFER_VERTICES_STRIDE_SIZE = 4
        /**
         * Triangle-strip order covering clip space, with u and v at 0 or 1 at each corner.
         */
        val ARRAY_BUFFER_VERTICES: FloatArray = floatArrayOf(
            // x,   y,  u,  v
            -1.0f, -1.0f, 0.0f, 0.0f,
            -1.0f, 1.0f, 0.0f, 1.0f,
            1.0f, -1.0f, 1.0f, 0.0f,
            1.0f, 1.0f, 1.0f, 1.0f
        )

        const val RIPPLE_VERT = "glsl/ripple.vert"
        const val RIPPLE_FRAG = "glsl/ripple.frag"

        const val GL_UNIFORM_BG_TEXTURE = "bgTexture"
        const val GL_UNIFORM_RIPPLE_TEXTURE = "rippleTexture"
        const val GL_UNIFORM_HAS_RIPPLE = "hasRipple"
    }

    override fun getAlgoType(): String = "kelvin_wake"

    override fun getDataBean(): ICDataBean {
        return RippleICDataBean(glSurfaceView.context,rippleParamsBean)
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The setter runs updateData on each new value before storing it. The property initializer
     * bypasses the setter, so the init block below applies it to the first value.
     */
    open var rippleParamsBean = RippleParamsBean()
        set(value) {
            value.updateData(paramsBean)
            field = value
        }

    init {
        rippleParamsBean.updateData(paramsBean)
    }

    private var bgTextureId: Int = 0
    var bgResId: Int = 0
    private var shaderID: Int = 0
    private var quadVAO: IntBuffer? = null
    private var openglThreadId: Int? = null
    private var rippleState: Int = 0

    override fun dispose() {
        super.dispose()
        quadVAO?.clear()
    }

    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        super.onSurfaceCreated(gl, config)
        val myTid = Process.myTid()
        // When the GL thread changes, the UX state is cleared for the previously recorded thread
        // (null the first time). The new id is then kept for resumeRender and stopRender.
        if (openglThreadId == null || myTid != openglThreadId) {
            UIFirstUtil.unSetUIFirstUxState(Process.myPid(), openglThreadId, 5012)
            openglThreadId = myTid
        }
        initRenderData()
        // 算法入参
        icDataBean?.setAlgoParams()
        // A recreated surface builds a new program, so any earlier one is deleted first; 0 means
        // none exists yet.
        shaderID.let {
            if (it != 0)
                GLES20.glDeleteProgram(it)
        }
        val vertShaderCode = GlUtil.readAssetText(glSurfaceView.context, RIPPLE_VERT)
        val fragShaderCode = GlUtil.readAssetText(glSurfaceView.context, RIPPLE_FRAG)
        GlUtil.buildProgram(vertShaderCode, fragShaderCode).apply {
            GLES20.glUseProgram(this)
            // Sampler bgTexture reads texture unit 0 and rippleTexture reads unit 1, matching the
            // units bound in onPostICExecute.
            GLES20.glUniform1i(GLES20.glGetUniformLocation(this, GL_UNIFORM_BG_TEXTURE), 0)
            GLES20.glUniform1i(GLES20.glGetUniformLocation(this, GL_UNIFORM_RIPPLE_TEXTURE), 1)
            shaderID = this
        }
        // The bitmap is flipped because GL textures start at the bottom row, and the flipped copy
        // is recycled once uploaded. If no bitmap loads, bgTextureId keeps its previous value.
        rippleParamsBean.getBgBitmap(glSurfaceView.context)?.let { bitmap ->
            bitmap.flipBitmapVertically().also { newBitmap ->
                bgTextureId = GlUtil.createTextureFromBitmap(newBitmap)
                newBitmap.recycle()
            }
        } ?: LogUtils.error(TAG, "onSurfaceCreated: Can't load bg texture because bgRes isn't valid.")
    }

    private fun initRenderData() {
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        // A direct, native-order buffer is needed because GL reads this memory outside the Java
        // heap.
        val vertices = ByteBuffer.allocateDirect(ARRAY_BUFFER_VERTICES_CAPCITY)
            .order(ByteOrder.nativeOrder()).asFloatBuffer()?.apply {
                put(ARRAY_BUFFER_VERTICES)
                position(0)
            }
        val vbo = ByteBuffer.allocateDirect(4)
            .order(ByteOrder.nativeOrder()).asIntBuffer()?.apply {
            position(0)
        }
        // The VAO is generated and bound before the VBO is bound and the attribute pointer set, so
        // the VAO records that layout. onPostICExecute then only rebinds it.
        quadVAO = ByteBuffer.allocateDirect(4)
            .order(ByteOrder.nativeOrder()).asIntBuffer()?.also {vao ->
                GLES30.glGenVertexArrays(1, vao)
                GLES20.glGenBuffers(1, vbo)
                vao.position(0)
                GLES30.glBindVertexArray(vao.get())
            }
        vbo?.let {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, it.get())
        }
        GLES20.glBufferData(
            GLES20.GL_ARRAY_BUFFER,
            ARRAY_BUFFER_VERTICES_CAPCITY,
            vertices,
            GLES20.GL_STATIC_DRAW
        )
        // Attribute 1 is set to per-vertex stepping. Only attribute 0 is enabled, carrying x, y, u
        // and v as one vec4.
        GLES30.glVertexAttribDivisor(1, 0)
        GLES20.glEnableVertexAttribArray(0)
        GLES20.glVertexAttribPointer(0, 4, GLES20.GL_FLOAT,
            false, ARRAY_BUFFER_VERTICES_STRIDE_SIZE * 4, 0)
        // Unbinding after setup keeps later GL calls from altering this VAO or buffer.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES30.glBindVertexArray(0)
    }

    override fun onPostICExecute() {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        GLES20.glUseProgram(shaderID)
        quadVAO?.let {vao ->
            vao.position(0)
            GLES30.glBindVertexArray(vao.get())
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bgTextureId)
        icDataBean?.also {
            // The algorithm's STATE value. A change is reported through onRippleStateChange, and
            // the value is passed to the shader as hasRipple. When it is nonzero, the OUTPUT
            // texture is bound to unit 1.
            val resetView = RenneRixApi.getAlgoParami(it.icAlgo, KelvinWakeParams.STATE)
            if (rippleState != resetView) {
                onRippleStateChange(resetView)
            }
            GLES20.glUniform1i(
                GLES20.glGetUniformLocation(shaderID, GL_UNIFORM_HAS_RIPPLE),
                resetView
            )
            if (resetView != 0) {
                val outputGLTexId = RenneRixApi.getAlgoParamGLTexId(it.icAlgo, KelvinWakeParams.OUTPUT)
                GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, outputGLTexId)
            }
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, VERTICES_COUNT)
        GLES30.glBindVertexArray(0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
    }

    fun onResume() = resumeRender()

    fun onPause() = stopRender()

    override fun handleTouchEvent(e: MotionEvent): Boolean {
        // Only a first or additional finger going down restarts rendering; moves and lifts go to
        // the base handler alone.
        if (e.actionMasked == MotionEvent.ACTION_DOWN || e.actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
            resumeRender()
        }
        return super.handleTouchEvent(e)
    }

    override fun resumeRender() {
        UIFirstUtil.setLiveUxState(Process.myPid(), Process.myTid(), 5012)
        openglThreadId?.also {
            UIFirstUtil.setLiveUxState(Process.myPid(), it, 5012)
        }
        super.resumeRender()
    }

    override fun stopRender() {
        UIFirstUtil.unSetUIFirstUxState(Process.myPid(), Process.myTid(), 5012)
        openglThreadId?.also {
            UIFirstUtil.unSetUIFirstUxState(Process.myPid(), it, 5012)
        }
        super.stopRender()
    }

    fun onRippleStateChange(newState: Int) {
        rippleState = newState
        LogUtils.debug(TAG, "onRippleStateChange: newState = $newState")
        if (rippleState == 0) {
            // A zero state posts stopRender to the main looper rather than stopping from inside
            // the draw pass.
            mainHandler.post {
                stopRender()
            }
        }
    }
}
