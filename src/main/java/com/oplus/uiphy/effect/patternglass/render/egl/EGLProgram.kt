package com.oplus.uiphy.effect.patternglass.render.egl

import android.opengl.GLES20
import android.util.Log

/**
 * A linked vertex + fragment shader program with uniform and texture helpers for its subclasses.
 */
abstract class EGLProgram(vertexShader: String, fragmentShader: String, private val tag: String) {

    @get:JvmName("programID")
    val programID: Int = EGLUtil.buildProgram(vertexShader, fragmentShader, tag)

    fun getProgramID(): Int = programID

    fun use() {
        GLES20.glUseProgram(programID)
    }

    fun unUse() {
        GLES20.glUseProgram(0)
    }

    fun setUniform(name: String, value: Float) {
        GLES20.glUniform1f(GLES20.glGetUniformLocation(programID, name), value)
    }

    fun setUniform(name: String, value: FloatArray) {
        val location = GLES20.glGetUniformLocation(programID, name)
        when (value.size) {
            1 -> GLES20.glUniform1fv(location, 1, value, 0)
            2 -> GLES20.glUniform2fv(location, 1, value, 0)
            3 -> GLES20.glUniform3fv(location, 1, value, 0)
            else -> GLES20.glUniform4fv(location, 1, value, 0)
        }
    }

    fun setTexture(name: String, textureId: Int, unit: Int) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(programID, name), unit)
    }

    fun deleteProgram() {
        if (programID != 0) {
            GLES20.glDeleteProgram(programID)
        }
        Log.d("EGLProgram", "$tag program deleted")
    }

    abstract fun release()
}
