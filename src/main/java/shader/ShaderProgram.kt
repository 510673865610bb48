package shader

import android.opengl.GLES20
import lifecycle.Disposable

/**
 * A linked GL program (see lifecycle.ProgramFactory) with its uniform and attribute lookups.
 * Uniform setters write to the program in use, so begin() or use() comes first.
 */
class ShaderProgram(val handle: Int) : Disposable {
    private val uniforms = HashMap<String, Int>()
    private val attributes = HashMap<String, Int>()

    fun handle(): Int = handle

    fun use() {
        GLES20.glUseProgram(handle)
    }

    fun unuse() {
        GLES20.glUseProgram(0)
    }

    fun begin() = use()

    fun end() = unuse()

    fun bind() = use()

    fun unbind() = unuse()

    fun getUniformLocation(name: String): Int {
        return uniforms.getOrPut(name) { GLES20.glGetUniformLocation(handle, name) }
    }

    fun getAttribLocation(name: String): Int {
        return attributes.getOrPut(name) { GLES20.glGetAttribLocation(handle, name) }
    }

    fun getAttributeLocation(name: String): Int = getAttribLocation(name)

    fun setUniformMatrix(name: String, matrix: FloatArray) {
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

    override fun dispose() {
        GLES20.glDeleteProgram(handle)
    }
}
