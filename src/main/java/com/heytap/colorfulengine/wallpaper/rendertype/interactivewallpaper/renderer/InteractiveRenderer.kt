/*
 * Draws an interactive wallpaper through a GLSurfaceView, using one shader program per element
 * kind it needs. When the surface is created, initGLComponents compiles only the programs whose
 * has*Element flag is set on the ParamsBean, hands each element its program and then starts the
 * method trigger. onSurfaceChanged resizes the elements, and onDrawFrame draws them in map order,
 * each with the program that matches its render type. When the bean has an IC element, an
 * FpsThrottler paces frames and is paused and resumed with the host. dispose stops the throttler
 * and queues the GL release onto the render thread.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.renderer

import android.opengl.GLES20
import android.opengl.GLSurfaceView
import app.common.LogUtils
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.ParamsBean
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.element.BaseElement
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.element.BaseElement.ShaderType
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.element.LottieElement
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.element.ic.ICElement
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.glsl.ShaderBuilder
import effects.FpsThrottler
import shader.ShaderProgram
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import lifecycle.Disposable
import lifecycle.ProgramFactory

class InteractiveRenderer(
    private val bean: ParamsBean,
    private val surfaceView: GLSurfaceView,
    private val callback: IRenderCallback
) : GLSurfaceView.Renderer, Disposable {

    /**
     * Notified once, after the first frame drawn while it is set; if it is still null at the first
     * frame, mIsFirstFrame stays true, so a callback assigned later fires on the next frame.
     */
    var mEngineCallback: IFirstFrameCallback? = null

    private var oesTextureProgram: ShaderProgram? = null
    private var icTextureProgram: ShaderProgram? = null
    private var lottieProgram: ShaderProgram? = null
    private var lottieBackgroundProgram: ShaderProgram? = null

    private var textureProgram: ShaderProgram? = null
    private var colorProgram: ShaderProgram? = null

    private var mIsFirstFrame = true

    companion object {

        private const val TAG = "Renderer"

        /**
         * Frame rate passed to the throttler at the end of every frame; it only takes effect when
         * an IC element caused the throttler to be created.
         */
        const val IC_LIMIT_FRAME_RATE = 30

        const val DEFAULT_CHOREOGRAPHER_DELAY_TIME = 20L
    }

    private var fpsThrottler: FpsThrottler? = null

    /**
     * The throttler exists only for wallpapers with an IC element; every other use goes through
     * ?., so without one, frames are not paced.
     */
    init {
        if (bean.hasICElement) {
            fpsThrottler = FpsThrottler().apply {
                setFrameDelay(DEFAULT_CHOREOGRAPHER_DELAY_TIME)
            }
        }
    }

    fun onPause() {
        fpsThrottler?.pause()
    }

    /**
     * Switches the throttler back to continuous rendering before resuming it against the surface
     * view; does nothing when no throttler exists.
     */
    fun onResume() {
        fpsThrottler?.apply {
            setContinuousRendering(true)
            resume(surfaceView)
        }
    }


    /**
     * Unlike the other programs, this one passes false to generateVertexShader, and its fragment
     * shader gets the alpha-animation variant only if some color element animates alpha.
     */
    private fun generateColorShaderProgram(): ShaderProgram {
        val vertexShaderSrc = ShaderBuilder.generateVertexShader(false)
        val fragmentShaderSrc = ShaderBuilder.generateFragmentShader(
            BaseElement.ShaderType.COLOR,
            bean.hasColorElementWidthAlphaAnimation()
        )
        return ShaderProgram(
            ProgramFactory.compile(
                vertexShaderSrc,
                fragmentShaderSrc
            )
        )
    }


    private fun generateICShaderProgram(): ShaderProgram {
        val vertexShaderSrc = ShaderBuilder.generateVertexShader(true)
        val fragmentShaderSrc = ShaderBuilder.generateFragmentShader(
            BaseElement.ShaderType.IC,
            bean.hasTextureElementWithAlphaAnimation()
        )
        return ShaderProgram(ProgramFactory.compile(vertexShaderSrc, fragmentShaderSrc))
    }

    private fun generateOESShaderProgram(): ShaderProgram {
        val vertexShaderSrc = ShaderBuilder.generateVertexShader(true)
        val fragmentShaderSrc = ShaderBuilder.generateFragmentShader(
            BaseElement.ShaderType.OES,
            bean.hasTextureElementWithAlphaAnimation()
        )
        return ShaderProgram(ProgramFactory.compile(vertexShaderSrc, fragmentShaderSrc))
    }

    private fun generateTextureShaderProgram(): ShaderProgram {
        val vertexShaderSrc = ShaderBuilder.generateVertexShader(true)
        val fragmentShaderSrc = ShaderBuilder.generateFragmentShader(
            BaseElement.ShaderType.TEXTURE,
            bean.hasTextureElementWithAlphaAnimation()
        )
        return ShaderProgram(ProgramFactory.compile(vertexShaderSrc, fragmentShaderSrc))
    }

    /**
     * Sets two fields instead of returning one: the background program uses the TEXTURE fragment
     * shader and the foreground one uses LOTTIE, both with the ratio-moving vertex shader. Only
     * lottieProgram is used in onDrawFrame; the background program reaches the element through
     * prepareRenderResource.
     */
    private fun generateLottieShaderProgram() {
        val vertexShaderBGSrc = ShaderBuilder.generateVertexShader(true, hasRatioMove = true)
        val fragmentShaderBGSrc = ShaderBuilder.generateFragmentShader(
            BaseElement.ShaderType.TEXTURE,
            bean.hasTextureElementWithAlphaAnimation()
        )
        lottieBackgroundProgram = ShaderProgram(ProgramFactory.compile(vertexShaderBGSrc, fragmentShaderBGSrc))

        val vertexShaderSrc = ShaderBuilder.generateVertexShader(true, hasRatioMove = true)
        val fragmentShaderSrc = ShaderBuilder.generateFragmentShader(
            BaseElement.ShaderType.LOTTIE,
            bean.hasTextureElementWithAlphaAnimation()
        )
        lottieProgram = ShaderProgram(ProgramFactory.compile(vertexShaderSrc, fragmentShaderSrc))
    }

    private fun initGLComponents() {
        LogUtils.debug(
            TAG,
            "renderer ${hashCode()} init thread: ${Thread.currentThread().id}"
        )
        // Dark gray clear color, shown wherever no element covers the frame.
        GLES20.glClearColor(0.2f, 0.2f, 0.2f, 1.0f)

        // Programs are compiled only for the element kinds the bean reports, so each element's
        // render type must have its flag set, or the !! below throws.
        if (bean.hasTextureElement) {
            textureProgram = generateTextureShaderProgram()
        }
        if (bean.hasICElement) {
            icTextureProgram = generateICShaderProgram()
        }

        if (bean.hasColorElement)
            colorProgram = generateColorShaderProgram()

        if (bean.hasOESTextureElement) {
            oesTextureProgram = generateOESShaderProgram()
        }
        if (bean.hasLottieElement) {
            generateLottieShaderProgram()
        }
        // Must run after all programs exist; LOTTIE and IC elements also receive the surface view,
        // and they are skipped unless they are the matching element class.
        bean.elementModel.elementList.values.forEach { element ->
            when (element.renderType()) {
                ShaderType.TEXTURE -> {
                    element.prepareRenderResource(textureProgram!!)
                }

                ShaderType.COLOR -> {
                    element.prepareRenderResource(colorProgram!!)
                }

                ShaderType.OES -> {
                    element.prepareRenderResource(oesTextureProgram!!)
                }

                ShaderType.LOTTIE -> {
                    if (element is LottieElement) {
                        element.prepareRenderResource(
                            lottieBackgroundProgram,
                            lottieProgram,
                            surfaceView
                        )
                    }
                }

                ShaderType.IC -> {
                    if (element is ICElement) {
                        element.prepareRenderResource(
                            icTextureProgram!!,
                            surfaceView
                        )
                    }
                }

                else -> {
                }
            }
        }
        // trigger method
        bean.methodTrigger.onStart()
    }

    /**
     * Runs on the GL thread through dispose; bean.dispose runs first, then each program that was
     * created is disposed, and programs that were never built are null and skipped.
     */
    private fun releaseGLComponents() {
        LogUtils.debug(TAG, "renderer ${hashCode()} release thread: ${Thread.currentThread().id}")
        bean.dispose()
        // component
        textureProgram?.dispose()
        colorProgram?.dispose()
        oesTextureProgram?.dispose()
        icTextureProgram?.dispose()
    }

    /**
     * The throttler stops at once, but GL objects must be deleted on the thread that owns the
     * context, so the release is queued onto the GLSurfaceView render thread.
     */
    override fun dispose() {
        fpsThrottler?.stop()
        // releaseGLResource
        surfaceView.queueEvent {
            releaseGLComponents()
        }
    }

    override fun onDrawFrame(gl: GL10?) {
        // The throttler is consulted before anything else in the frame; this is skipped when there
        // is no IC element.
        fpsThrottler?.blockFrames()
        callback.onStartDrawFrame()
        // make the background opaque
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        // enable depth testing
        GLES20.glEnable(GLES20.GL_DEPTH_TEST)

        // Draw order is the iteration order of elementList, and depth testing is on, so
        // overlapping elements are also resolved by depth; LOTTIE elements draw with lottieProgram
        // only.
        bean.elementModel.elementList.values.forEach { element ->
            when (element.renderType()) {
                ShaderType.TEXTURE -> {
                    element.drawTexture(textureProgram!!, bean.textureModel)
                }

                ShaderType.COLOR -> {
                    element.drawColor(colorProgram!!)
                }

                ShaderType.OES -> {
                    element.drawTexture(oesTextureProgram!!, bean.textureModel)
                }

                ShaderType.LOTTIE -> {
                    element.drawTexture(lottieProgram!!, bean.textureModel)
                }

                ShaderType.IC -> {
                    element.drawTexture(icTextureProgram!!, bean.textureModel)
                }

                else -> {
                }
            }
        }
        callback.onEndDrawFrame()
        if (mEngineCallback != null && mIsFirstFrame) {
            mEngineCallback?.onFinishDrawFrame()
            mIsFirstFrame = false
        }
        fpsThrottler?.setFps(IC_LIMIT_FRAME_RATE)
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        // The viewport covers the whole surface; elements are then resized from the actual size
        // against the bean's standard width and height.
        GLES20.glViewport(0, 0, width, height)
        bean.elementModel.handleSizeGLResource(
            width,
            height,
            bean.standardWidth,
            bean.standardHeight
        )
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        // GLSurfaceView calls this whenever a new GL context is created, so all programs and
        // element resources are rebuilt here.
        initGLComponents()
    }
}
