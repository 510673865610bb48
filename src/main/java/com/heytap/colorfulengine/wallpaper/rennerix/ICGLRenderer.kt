/*
 * Runs a compute algorithm once per frame inside a GLSurfaceView renderer. The ICDataBean is built
 * lazily in onSurfaceCreated on the GL thread. Each onDrawFrame executes the algorithm and then
 * calls onPostICExecute. Touches are forwarded as coordinates normalized by the size saved in
 * onSurfaceChanged. An FpsThrottler paces frames at limitFrameRate; stopRender and resumeRender
 * toggle it, and dispose stops rendering and destroys the compute context.
 */
package com.heytap.colorfulengine.wallpaper.rennerix

import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.view.MotionEvent
import app.compute.EventType
import com.rennerix.ICAlgoEvent
import com.rennerix.RenneRixApi
import effects.FpsThrottler
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.max
import kotlin.math.min

/**
 * 自定义的 rennerix SurfaceView.Renderer
 *
 * @see GLSurfaceView.Renderer
 */
abstract class ICGLRenderer(glSurfaceView: GLSurfaceView) : GLSurfaceView.Renderer {
    protected var limitFrameRate = DEFAULT_LIMIT_FRAME_RATE
        set(value) {
            // Clamps to 1..60, so 120 is stored as 60 and 0 or a negative value becomes 1.
            field = max(1, min(value, DEFAULT_LIMIT_FRAME_RATE))
        }

    /**
     * 指定要绑定的 [glSurfaceView]
     */
    var glSurfaceView: GLSurfaceView = glSurfaceView

    /**
     * 所有算法的数据依赖
     */
    var icDataBean: ICDataBean? = null

    /**
     * 屏幕宽高
     */
    private var screenWidth = 1
    private var screenHeight = 1

    private val fpsThrottler = FpsThrottler()

    /**
     * 停止渲染并释放算法上下文
     */
    open fun dispose() {
        stopRender()

        icDataBean?.let {
            RenneRixApi.destroyContext(it.icContext)
        }
        // Clearing the bean lets onSurfaceCreated build a fresh one if the surface is created
        // again.
        icDataBean = null
    }

    open fun stopRender() {
        fpsThrottler.setContinuousRendering(false)
        fpsThrottler.pause()
        glSurfaceView.renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
    }

    abstract fun getAlgoType(): String

    open fun getDataBean(): ICDataBean {
        return ICDataBean(glSurfaceView.context, getAlgoType())
    }

    open fun handleTouchEvent(e: MotionEvent): Boolean {
        icDataBean?.apply {
            val algoHandle = icAlgo
            val data = ICAlgoEvent()
            for (i in 0 until e.pointerCount) {
                val pointerId: Int = e.getPointerId(i)
                val pointerIndex: Int = e.findPointerIndex(pointerId)
                // The type comes from the whole event's action, so every pointer in the event is
                // sent with that same type. Other actions, such as cancel, skip every pointer and
                // send nothing.
                val touchEvent = when (e.actionMasked) {
                    MotionEvent.ACTION_MOVE -> {
                        EventType.MOTION
                    }
                    MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                        EventType.PRESS
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                        EventType.RELEASE
                    }
                    else -> continue
                }
                data.setType(touchEvent)
                // Dividing by the surface size maps positions to 0..1; for example, x = 540 on a
                // 1080-wide surface gives 0.5. The max with 1 avoids division by zero.
                data.setX(e.getX(pointerIndex) / max(screenWidth.toFloat(), 1f))
                data.setY(e.getY(pointerIndex) / max(screenHeight.toFloat(), 1f))
                data.setId(pointerId)
                RenneRixApi.injectAlgoEvent(algoHandle, data)
            }
        }
        // Returns true even when no bean exists yet and nothing was sent.
        return true
    }

    override fun onDrawFrame(gl: GL10) {
        fpsThrottler.blockFrames()
        // 进行 icAlgo 算法的执行，从而更新内容
        icDataBean?.let {
            RenneRixApi.executeAlgo(it.icAlgo)
        }
        onPostICExecute()
        fpsThrottler.setFps(limitFrameRate)
    }

    /**
     * 算法执行后的回调
     */
    open fun onPostICExecute() {}

    override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
        GLES20.glViewport(0, 0, width, height)
        screenWidth = width
        screenHeight = height
    }

    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        // 创建 opengl 线程后，才初始化算法数据
        if (icDataBean == null) {
            icDataBean = getDataBean()
        }
    }

    open fun resumeRender() {
        fpsThrottler.setContinuousRendering(true)
        fpsThrottler.resume(glSurfaceView)
    }

    companion object {
        protected const val TAG = "ICGLRenderer"
        private const val DEFAULT_LIMIT_FRAME_RATE = 60
    }
}
