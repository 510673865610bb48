/*
 * Wraps a linked GL program handle together with its mvpMatrix uniform location, a 4x4 matrix and
 * an alpha value. Call init after program is set and textures is filled: it binds each sampler
 * name to a texture unit and looks up mvpMatrix. It also resets matrix to identity and alpha to 0.
 * The setUniform helpers never call glUseProgram, so the program must already be current when they
 * run.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper

import android.graphics.Color
import android.opengl.GLES20
import android.opengl.Matrix

data class ShaderProgram(
    var program: Int = 0
) {
    val matrix = FloatArray(MATRIX_LENGTH)
    var matrixLoc: Int = 0
    var alpha: Float = 0.0f

    /**
     * Sampler uniform names; a name's position in the list is its texture unit, so the second name
     * gets unit 1.
     */
    var textures = ArrayList<String>()

    companion object {
        const val MATRIX_LENGTH = 16
    }

    fun init() {
        // glUniform1i only affects the program in use, so the program is bound for the loop and
        // unbound afterwards.
        GLES20.glUseProgram(program)
        var i = 0
        for (name in textures) {
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, name), i++)
        }
        matrixLoc = GLES20.glGetUniformLocation(program, "mvpMatrix")
        GLES20.glUseProgram(0)
        Matrix.setIdentityM(matrix, 0)
        alpha = 0.0f
    }


    fun setUniform1f(name: String, value: Float) {
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, name), value)
    }

    fun setUniformColor(color: Int) {
        // Channels are passed as 0 to 255 floats, not normalized; for example, 0xFFFF8000 gives
        // (255, 128, 0).
        GLES20.glUniform3f(
            GLES20.glGetUniformLocation(program, "iColor"),
            Color.red(color).toFloat(),
            Color.green(color).toFloat(),
            Color.blue(color).toFloat()
        )
    }

    fun setUniformMatrix() {
        GLES20.glUniformMatrix4fv(matrixLoc, 1, false, matrix, 0)
    }

    fun delete() {
        if (program != 0) {
            // Resetting program to 0 makes a second delete call do nothing.
            GLES20.glDeleteProgram(program)
            program = 0
        }
    }

    /**
     * Compares program, matrix contents, matrixLoc and alpha; textures takes no part here or in
     * hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ShaderProgram

        if (program != other.program) return false
        if (!matrix.contentEquals(other.matrix)) return false
        if (matrixLoc != other.matrixLoc) return false
        if (alpha != other.alpha) return false

        return true
    }

    override fun hashCode(): Int {
        var result = program
        result = 31 * result + matrix.contentHashCode()
        result = 31 * result + matrixLoc
        result = 31 * result + alpha.hashCode()
        return result
    }

}
