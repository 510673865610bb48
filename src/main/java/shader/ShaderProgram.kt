/*
 * Wraps a GL program handle and caches uniform and attribute locations by name, so each name is
 * looked up in GL only once per program. The many setter names are aliases that end in a few
 * GLES20 uniform calls on the cached location. dispose deletes the program.
 */
package shader

import android.opengl.GLES20
import app.common.GlUtil
import app.graphics.math.Matrix4
import app.graphics.math.Vector2
import app.graphics.math.Vector3
import com.heytap.colorfulengine.ColorfulApplication
import lifecycle.ProgramFactory
import lifecycle.Disposable

/**
 * A linked GL program (see lifecycle.ProgramFactory) with its uniform and attribute lookups.
 * Uniform setters write to the program in use, so begin() or use() comes first.
 */
class ShaderProgram(val handle: Int) : Disposable {
    /**
     * Locations are fixed once the program is linked, so a cached value stays valid for as long as
     * the program lives.
     */
    private val uniforms = HashMap<String, Int>()
    private val attributes = HashMap<String, Int>()

    /** Compiles the two shaders read from the app's assets (a missing one is logged and gives 0). */
    constructor(vertexPath: String, fragmentPath: String) : this(
        ProgramFactory.compile(
            GlUtil.readAssetText(ColorfulApplication.getAppContext(), vertexPath),
            GlUtil.readAssetText(ColorfulApplication.getAppContext(), fragmentPath)
        )
    )

    fun handle(): Int = handle

    fun use() {
        GLES20.glUseProgram(handle)
    }

    fun unuse() {
        // Binding 0 leaves no program in use, and GL rejects uniform writes made while no program
        // is current.
        GLES20.glUseProgram(0)
    }

    fun begin() = use()

    fun end() = unuse()

    fun bind() = use()

    fun unbind() = unuse()

    fun getUniformLocation(name: String): Int {
        // A name the program lacks, or one removed by the shader compiler, yields -1, and that
        // value is cached too. GL ignores uniform writes to location -1, so setters using such a
        // name do nothing.
        return uniforms.getOrPut(name) { GLES20.glGetUniformLocation(handle, name) }
    }

    fun getAttribLocation(name: String): Int {
        // As with uniforms, an unknown attribute caches -1, which callers must check before
        // enabling or pointing the attribute.
        return attributes.getOrPut(name) { GLES20.glGetAttribLocation(handle, name) }
    }

    fun getAttributeLocation(name: String): Int = getAttribLocation(name)

    fun setUniformMatrix(name: String, matrix: FloatArray) {
        // Uploads one 4x4 matrix without transposing, so the array must hold 16 floats in
        // column-major order starting at index 0.
        GLES20.glUniformMatrix4fv(getUniformLocation(name), 1, false, matrix, 0)
    }

    fun setUniform1f(name: String, value: Float) {
        GLES20.glUniform1f(getUniformLocation(name), value)
    }

    fun setUniformf(name: String, value: Float) = setUniform1f(name, value)

    fun setUniformFloat(name: String, value: Float) = setUniform1f(name, value)

    fun setUniform4f(name: String, x: Float, y: Float, z: Float, w: Float) {
        GLES20.glUniform4f(getUniformLocation(name), x, y, z, w)
    }

    fun setUniformInt(name: String, value: Int) {
        GLES20.glUniform1i(getUniformLocation(name), value)
    }

    fun setUniformMatrix4(name: String, matrix: FloatArray) = setUniformMatrix(name, matrix)

    fun setFloat(name: String, value: Float) = setUniform1f(name, value)

    fun setMatrix(name: String, matrix: FloatArray) = setUniformMatrix(name, matrix)

    /** Points the sampler [name] at texture [unit]. */
    fun setTexture(name: String, unit: Int) = setUniformInt(name, unit)

    fun setUniformi(name: String, value: Int) = setUniformInt(name, value)

    fun setInt(name: String, value: Int) = setUniformInt(name, value)

    fun setUniformTexture(name: String, unit: Int) = setUniformInt(name, unit)

    /**
     * Passes the matrix's own values array, so the same 16-float column-major rule applies.
     */
    fun setUniformMatrix(name: String, matrix: Matrix4) = setUniformMatrix(name, matrix.values)

    /** [count] floats of [values] from [offset], as vec4s. */
    fun setUniform4fv(name: String, values: FloatArray, offset: Int, count: Int) {
        // count is in floats and is divided by 4 to get the vec4 count. A count of 8 sets two
        // vec4s, and a count of 6 sets only one, dropping the remainder.
        GLES20.glUniform4fv(getUniformLocation(name), count / 4, values, offset)
    }

    fun setUniform2f(name: String, x: Float, y: Float) {
        GLES20.glUniform2f(getUniformLocation(name), x, y)
    }

    fun setVec2(name: String, x: Float, y: Float) = setUniform2f(name, x, y)

    fun setUniformVec2(name: String, x: Float, y: Float) = setUniform2f(name, x, y)

    fun setVector2(name: String, value: Vector2) = setUniform2f(name, value.x, value.y)

    fun setUniformVector3(name: String, value: Vector3) {
        GLES20.glUniform3f(getUniformLocation(name), value.x, value.y, value.z)
    }

    fun setUniform2i(name: String, x: Int, y: Int) {
        GLES20.glUniform2i(getUniformLocation(name), x, y)
    }

    override fun dispose() {
        // Deletes the GL program only; the handle and cached locations are left in place and are
        // meaningless afterwards.
        GLES20.glDeleteProgram(handle)
    }
}
