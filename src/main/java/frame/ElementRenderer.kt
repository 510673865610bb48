/*
 * Draws the sprites of an element model on a GLSurfaceView, using one shared shader program per
 * render type. When the surface is created, it compiles only the programs whose type count in the
 * model is above zero. It then gives each non-group element its program and the shared
 * TextureCache through prepareShader, allocates a uniform buffer for the matrices and marks itself
 * ready. Each size change rebuilds a perspective camera and writes the projection and view
 * matrices into that buffer. Each frame draws the attached elements in list order, between the
 * listener's start and end callbacks, while holding the element list's monitor.
 */
package frame

import fenlanex.Sprite
import fenlanex.Sprite.RenderType
import android.content.Context
import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.util.Log
import app.element.ElementModel2
import app.element.TextureCache
import shader.ShaderProgram
import app.gl.shader.ShaderSourceBuilder
import effects.EffectsLogger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.tan
import lifecycle.Disposable
import lifecycle.ProgramFactory

class ElementRenderer(
    context: Context,
    private val elementModel: ElementModel2,
    private val callback: FrameListener
) :
    GLSurfaceView.Renderer,
    Disposable {


    companion object {

    }



    /**
     * Each program stays null until an element of its type needs it; initGlComponents or
     * prepareElement creates it, and dispose releases it.
     */
    private var textureProgram: ShaderProgram? = null
    private var colorProgram: ShaderProgram? = null
    private var oesProgram: ShaderProgram? = null
    private var lottieProgram: ShaderProgram? = null
    private var spineProgram: ShaderProgram? = null
    private var fenlaNexProgram: ShaderProgram? = null


    /**
     * Last size passed to onSurfaceChanged; both stay zero until the first call, and
     * prepareElement uses that to skip resizing.
     */
    private var viewportWidth = 0
    private var viewportHeight = 0
    private var ready = false

    /**
     * The same cache instance goes to every prepareShader and draw call, so all elements share it.
     */
    private val renderQueue = TextureCache()

    /**
     * Holds -1 until createMatrixBuffer stores the generated buffer name.
     */
    private var matrixBuffer = -1

    /**
     * Links the program's "Matrices" uniform block to binding point 0, where createMatrixBuffer
     * attaches the matrix buffer, so every program reads one shared projection and view without
     * per-program uploads.
     */
    private fun bindMatrixBlock(program: ShaderProgram) {
        val location = GLES30.glGetUniformBlockIndex(program.handle, "Matrices")
        GLES30.glUniformBlockBinding(program.handle, location, 0)
    }

    /**
     * Every factory below follows the same compile-then-bind steps and differs only in the flags
     * passed to ShaderSourceBuilder.
     */
    private fun createColorProgram(): ShaderProgram {
        val vertex = ShaderSourceBuilder.buildVertexShader(false)
        val fragment = ShaderSourceBuilder.buildFragmentShader(RenderType.COLOR, true)
        val program = ShaderProgram(ProgramFactory.compile(vertex, fragment))
        bindMatrixBlock(program)
        return program
    }

    /**
     * The oes flag adds a UV matrix to the vertex shader, and alpha adds a separate alpha
     * coordinate in both stages; callers use (true,false) for OES, (false,false) for LOTTIE and
     * (true,true) for FENLANEX.
     */
    private fun createVideoProgram(oes:Boolean, alpha:Boolean):ShaderProgram{
        val vertex = ShaderSourceBuilder.buildVertexShader(true, hasUvMatrix = oes, hasAlphaCoord = alpha)
        val fragment = ShaderSourceBuilder.buildFragmentShader(RenderType.OES, true, separateAlpha = alpha)
        val program = ShaderProgram(ProgramFactory.compile(vertex, fragment))
        bindMatrixBlock(program)
        return program
    }

    /**
     * The only factory that requests vertex color and passes false as the fragment builder's
     * second argument.
     */
    private fun createSpineProgram():ShaderProgram{
        val vertex = ShaderSourceBuilder.buildVertexShader(true, true, hasVertexColor = true)
        val fragment = ShaderSourceBuilder.buildFragmentShader(RenderType.SPINE, false)
        val program = ShaderProgram(ProgramFactory.compile(vertex, fragment))
        bindMatrixBlock(program)
        return program
    }

    private fun createTextureProgram(): ShaderProgram {
        val vertex = ShaderSourceBuilder.buildVertexShader(true)
        val fragment = ShaderSourceBuilder.buildFragmentShader(RenderType.TEXTURE, true)
        val program = ShaderProgram(ProgramFactory.compile(vertex, fragment))
        bindMatrixBlock(program)
        return program
    }

    // Uniform buffer holding two 4x4 float matrices (projection, then view), bound to binding point 0.
    private fun createMatrixBuffer() {
        val buffers = IntArray(1)
        GLES20.glGenBuffers(buffers.size, buffers, 0)
        matrixBuffer = buffers[0]
        EffectsLogger.debug("InteractiveRenderer", "matrix: $matrixBuffer")

        GLES20.glBindBuffer(GLES30.GL_UNIFORM_BUFFER, matrixBuffer)
        // 128 bytes is two matrices of 16 four-byte floats each; the contents stay undefined until
        // onSurfaceChanged fills them.
        GLES20.glBufferData(
            GLES30.GL_UNIFORM_BUFFER, 128,
            null,
            GLES20.GL_STATIC_DRAW
        )
        GLES20.glBindBuffer(GLES30.GL_UNIFORM_BUFFER, 0)
        // The indexed binding to point 0 stays in place after the generic target is unbound, which
        // is what bindMatrixBlock relies on.
        GLES30.glBindBufferRange(GLES30.GL_UNIFORM_BUFFER, 0, matrixBuffer, 0, 128)
    }

    /**
     * Called from onSurfaceCreated, so it runs on the GL thread with the new context current.
     */
    private fun initGlComponents() {
        EffectsLogger.debug(
            "InteractiveRenderer",
            "init gl components, tid = ${Thread.currentThread().id}"
        )
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f)


        // Holding the lock keeps the type counts and the element list in step; if an element's
        // type had a count of zero, its program would stay null and the !! below would throw.
        synchronized(elementModel.elements) {
            if (elementModel.textureCount > 0) {
                textureProgram = createTextureProgram()
            }
            if (elementModel.colorCount > 0) {
                colorProgram = createColorProgram()
            }
            if (elementModel.oesCount > 0) {
                oesProgram = createVideoProgram(true, false)
            }
            if (elementModel.lottieCount > 0) {
                lottieProgram = createVideoProgram(false, false)
            }
            if (elementModel.spineCount > 0) {
                spineProgram = createSpineProgram()
            }
            if (elementModel.fenlaNexCount > 0) {
                fenlaNexProgram = createVideoProgram(true, true)
            }


            // Null entries and GROUP elements get no program and are not prepared.
            elementModel.elements.forEach {
                if (it == null) return@forEach
                val program = when (it.getRenderType()) {
                    RenderType.TEXTURE -> textureProgram!!
                    RenderType.COLOR -> colorProgram!!
                    RenderType.OES -> {
                        Log.d("bbb", "prepare")
                        oesProgram!!
                    }
                    RenderType.LOTTIE -> {
                        lottieProgram!!
                    }
                    RenderType.SPINE -> spineProgram!!
                    RenderType.FENLANEX -> {
                        Log.d("bbb", "prepare")
                        fenlaNexProgram!!
                    }
                    RenderType.GROUP -> return@forEach
                }
                it.prepareShader(program, renderQueue)
            }
            // The matrix buffer is created after the programs, and ready turns true only once all
            // of this work has finished.
            createMatrixBuffer()
            setReady(true)
        }
    }

    /**
     * Issues GL calls, so it needs the renderer's context to be current; the program fields keep
     * their old references.
     */
    override fun dispose() {
        GLES20.glDeleteBuffers(1, intArrayOf(matrixBuffer), 0)
        textureProgram?.dispose()
        colorProgram?.dispose()
        oesProgram?.dispose()
        spineProgram?.dispose()
        lottieProgram?.dispose()
        fenlaNexProgram?.dispose()
        ready = false
    }

    fun isReady() = ready

    /**
     * Covers elements added after initialization, creating a missing program on demand, and needs
     * the GL context current because it may compile shaders.
     */
    fun prepareElement(element: Sprite) {

        when (element.getRenderType()) {
            RenderType.TEXTURE -> {
                if (textureProgram == null) {
                    textureProgram = createTextureProgram()
                }
                element.prepareShader(textureProgram!!, renderQueue)
            }
            RenderType.COLOR -> {
                if (colorProgram == null) {
                    colorProgram = createColorProgram()
                }
                element.prepareShader(colorProgram!!, renderQueue)
            }
            RenderType.OES -> {
                if (oesProgram == null) {
                    oesProgram = createVideoProgram(true, false)
                }
                element.prepareShader(oesProgram!!, renderQueue)
            }
            RenderType.LOTTIE -> {
                if (lottieProgram == null) {
                    lottieProgram = createVideoProgram(false, false)
                }
                element.prepareShader(lottieProgram!!, renderQueue)
            }
            RenderType.SPINE -> {
                if (spineProgram == null) {
                    spineProgram = createSpineProgram()
                }
                element.prepareShader(spineProgram!!, renderQueue)
            }
            RenderType.FENLANEX -> {
                if (fenlaNexProgram == null) {
                    fenlaNexProgram = createVideoProgram(true, true)
                }
                element.prepareShader(fenlaNexProgram!!, renderQueue)
            }
            else -> {
            }
        }


        // With no size known yet, the element is not resized here.
        if (viewportWidth > 0 && viewportHeight > 0) {
            element.resize(viewportWidth, viewportHeight)
        }

    }

    fun setReady(value: Boolean) {
        this.ready = value
    }


    override fun onDrawFrame(gl: GL10?) {


        // The listener is called on every frame, even when the element list is empty.
        callback.onStartDrawFrame()
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        GLES20.glEnable(GLES20.GL_DEPTH_TEST)
        // With LEQUAL, a fragment whose depth equals one already drawn still passes, so for equal
        // depths a later element in the list draws over an earlier one.
        GLES20.glDepthFunc(GLES20.GL_LEQUAL)

        synchronized(elementModel.elements) {
            elementModel.elements.forEach {
                if (it == null) return@forEach
                // Detached elements stay in the list but are skipped this frame.
                if (!it.isAttached) return@forEach

                val program = when (it.getRenderType()) {
                    RenderType.TEXTURE -> textureProgram!!
                    RenderType.COLOR -> colorProgram!!
                    RenderType.OES -> oesProgram!!
                    RenderType.LOTTIE -> {
                        // Only LOTTIE tolerates a missing program by skipping the element; the
                        // other types throw if theirs is null.
                        lottieProgram ?: return@forEach
                    }
                    RenderType.SPINE-> spineProgram!!
                    RenderType.FENLANEX -> fenlaNexProgram!!
                    else -> return@forEach
                }

                it.draw(program, renderQueue)

            }
        }




        callback.onEndDrawFrame()
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        GLES20.glViewport(0, 0, width, height)

        this.viewportWidth = width
        this.viewportHeight = height

        // Elements are resized before the camera is rebuilt; both happen on the GL thread.
        elementModel.resizeAll(width, height)


        val projection = FloatArray(16)
        val view = FloatArray(16)
        Matrix.setIdentityM(projection, 0)
        Matrix.setIdentityM(view, 0)

        val far = 10000


        // This is (height/2)/tan(30°), the camera distance at which a 60° vertical field of view
        // spans exactly height units at z=0. For a height of 1000, z≈866, so one world unit equals
        // one pixel at that plane.
        val z = (height / 2.0f) * tan(Math.toRadians(60.0)).toFloat()
        Matrix.setLookAtM(view, 0, 0f, 0f, z, 0f, 0f, 0f, 0f, 1f, 0f)
        // The aspect ratio reduces to width/height. With a height of 1000, near≈366 and far≈10866,
        // so visible depths run from z=+500 in front of the plane to z=-10000 behind it.
        Matrix.perspectiveM(projection, 0, 60f, width / 2f / (height / 2f), z - height / 2f, far + z)


        // Each matrix takes 64 bytes; position(0) rewinds the buffer after put so that
        // glBufferSubData reads from the start.
        val projectionBuffer = ByteBuffer.allocateDirect(64)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .put(projection)
            .position(0)

        val viewBuffer = ByteBuffer.allocateDirect(64)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .put(view)
            .position(0)


        GLES20.glBindBuffer(GLES30.GL_UNIFORM_BUFFER, matrixBuffer)
        // Offsets 0 and 64 follow the block layout of projection first, then view.
        GLES20.glBufferSubData(GLES30.GL_UNIFORM_BUFFER, 0, 64, projectionBuffer)
        GLES20.glBufferSubData(GLES30.GL_UNIFORM_BUFFER, 64, 64, viewBuffer)
        GLES20.glBindBuffer(GLES30.GL_UNIFORM_BUFFER, 0)


    }

    /**
     * Programs are chosen from the model's counts at this moment; types that appear later depend
     * on prepareElement.
     */
    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        initGlComponents()
    }
}
