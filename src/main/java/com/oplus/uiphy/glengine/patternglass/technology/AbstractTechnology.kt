/*
 * Wraps one GLSL shader program as a render technology used in the order init, then any number of
 * process calls, then close. init compiles the subclass's vertex and fragment sources through the
 * renderer context's resource manager and caches uniform locations. Subclasses implement
 * onProcess, queue uniform values with setMaterial and call draw. draw binds the program, uploads
 * the queued materials, draws the context's model and unbinds. An atomic flag makes repeated init
 * or close calls return early, and process fails until init has run.
 */
package com.oplus.uiphy.glengine.patternglass.technology

import android.opengl.GLES20
import com.oplus.uiphy.glengine.patternglass.PatternGlassRenderer.RenderTechnology
import com.oplus.uiphy.glengine.patternglass.PatternGlassRenderer.RendererContext
import app.gl.core.GpuProgram
import java.util.concurrent.atomic.AtomicBoolean

internal abstract class AbstractTechnology<INPUT, OUTPUT> : RenderTechnology<INPUT, OUTPUT> {

    private lateinit var glProgram: GpuProgram

    /**
     * The first init sets this to true and close sets it back to false; compareAndSet lets
     * repeated init or close calls return without redoing work.
     */
    private var isInitializedRef = AtomicBoolean(false)

    /**
     * Maps uniform names to locations. It is filled at link time and lazily by uploadMaterials,
     * and cleared on close.
     */
    private val locations = mutableMapOf<String, Int>()
    /**
     * Holds pending uniform values keyed by uniform name. A second setMaterial for the same name
     * before draw replaces the first, and the map is emptied after each upload.
     */
    private val materials = mutableMapOf<String, Any>()

    protected lateinit var rendererContext: RendererContext

    protected abstract val vertexShader: String
    protected abstract val fragmentShader: String

    override fun init(rendererContext: RendererContext) {
        if (!isInitializedRef.compareAndSet(false, true)) {
            return
        }
        // The context must be stored before compiling, because doCompileProgram reaches the
        // resource manager through it.
        this.rendererContext = rendererContext
        val program = try {
            doCompileProgram()
        } catch (e: Throwable) {
            // Resets the flag when compilation fails, so a later init call can try again instead
            // of returning early.
            isInitializedRef.set(false)
            throw e
        }
        onProgramLinked(program)
        glProgram = program
    }

    override fun process(input: INPUT): OUTPUT {
        checkInitializedState()
        return onProcess(input)
    }

    override fun close() {
        // Only an initialized technology releases its program; calling close twice, or before
        // init, does nothing.
        if (!isInitializedRef.compareAndSet(true, false)) {
            return
        }
        doDeleteProgram()
        locations.clear()
    }

    protected abstract fun onProcess(input: INPUT): OUTPUT

    protected val resManager
        get() = rendererContext.resManager

    // Caches the uniform locations of the materials declared by onLoadMaterialLocations.
    protected open fun onProgramLinked(glProgram: GpuProgram) {
        // Each name is queried on the new handle. A name the shader does not use gets -1, and
        // OpenGL ES ignores uniform uploads to that location.
        val locations = onLoadMaterialLocations().map { name ->
            name to GLES20.glGetUniformLocation(glProgram.handle, name)
        }
        this.locations.putAll(locations)
    }

    /**
     * By default no names are declared, so each location is looked up on its first upload instead.
     */
    protected open fun onLoadMaterialLocations(): List<String> {
        return emptyList()
    }

    /**
     * Values are only stored here; they reach the GPU on the next draw, after the program is
     * bound.
     */
    protected fun setMaterial(name: String, value: Float) {
        materials[name] = value
    }

    protected fun setMaterial(name: String, value: Int) {
        materials[name] = value
    }

    protected fun setMaterial(name: String, value: TextureMaterial) {
        materials[name] = value
    }

    protected fun setMaterial(name: String, value: FloatArray) {
        materials[name] = value
    }

    protected fun setMaterial(name: String, value: IntArray) {
        materials[name] = value
    }

    private fun checkInitializedState() {
        if (!isInitializedRef.get()) {
            error("Not initialized, call init first")
        }
    }

    private fun doCompileProgram(): GpuProgram {
        val parameters = GpuProgram.ProgramParameters()
        return resManager.createProgram(name, vertexShader, fragmentShader, parameters)
    }

    private fun doDeleteProgram() {
        resManager.releaseProgram(glProgram.name)
    }

    // Uploads all pending materials as uniforms of the current program, then forgets them.
    private fun uploadMaterials() {
        for ((name, value) in materials) {
            // Names that were not preloaded are looked up on first use and cached for later
            // frames.
            val location = locations.getOrPut(name) {
                GLES20.glGetUniformLocation(glProgram.handle, name)
            }
            when (value) {
                is Float -> GLES20.glUniform1f(location, value)
                is Int -> GLES20.glUniform1i(location, value)
                is IntArray -> when (value.size) {
                    SIZE_1 -> GLES20.glUniform1i(location, value[INDEX_0])
                    SIZE_2 -> GLES20.glUniform2i(location, value[INDEX_0], value[INDEX_1])
                    SIZE_3 -> GLES20.glUniform3i(location, value[INDEX_0], value[INDEX_1], value[INDEX_2])
                    SIZE_4 -> GLES20.glUniform4i(location, value[INDEX_0], value[INDEX_1], value[INDEX_2], value[INDEX_3])
                    else -> throw IllegalArgumentException("Material size should be [1, 4]: name=$name, value=${value.contentToString()}")
                }

                is FloatArray -> when (value.size) {
                    SIZE_1 -> GLES20.glUniform1f(location, value[INDEX_0])
                    SIZE_2 -> GLES20.glUniform2f(location, value[INDEX_0], value[INDEX_1])
                    SIZE_3 -> GLES20.glUniform3f(location, value[INDEX_0], value[INDEX_1], value[INDEX_2])
                    SIZE_4 -> GLES20.glUniform4f(location, value[INDEX_0], value[INDEX_1], value[INDEX_2], value[INDEX_3])
                    else -> throw IllegalArgumentException("Material size should be [1, 4]: name=$name, value=${value.contentToString()}")
                }

                is TextureMaterial -> {
                    // Activates the unit and binds the texture to it, then gives the sampler
                    // uniform the unit index rather than the texture handle. For example, texUnit
                    // 2 binds on GL_TEXTURE2 and sets the uniform to 2.
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + value.texUnit)
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, value.texHandle)
                    GLES20.glUniform1i(location, value.texUnit)
                }

                else -> throw IllegalArgumentException("Unsupported material type(${value::class.java.name}): name=$name, value=$value")
            }
        }
        // Each draw uploads only the values set since the previous draw; uniforms not set again
        // keep their last value in the program.
        materials.clear()
    }

    protected fun draw() {
        // glUniform calls apply to the program in use, so use must come before uploadMaterials.
        glProgram.use()
        uploadMaterials()

        rendererContext.drawModel()

        glProgram.unbind()
    }

    /**
     * Pairs a texture unit index with a GL texture handle for binding a sampler uniform.
     */
    data class TextureMaterial(val texUnit: Int, val texHandle: Int)

    private companion object {

        @Deprecated("")
        const val TAG = "AbsUiPhyTechnology"

        @Deprecated("")
        const val SIZE_1 = 1

        @Deprecated("")
        const val SIZE_2 = 2

        @Deprecated("")
        const val SIZE_3 = 3

        @Deprecated("")
        const val SIZE_4 = 4

        @Deprecated("")
        const val INDEX_0 = 0

        @Deprecated("")
        const val INDEX_1 = 1

        @Deprecated("")
        const val INDEX_2 = 2

        @Deprecated("")
        const val INDEX_3 = 3

    }
}
