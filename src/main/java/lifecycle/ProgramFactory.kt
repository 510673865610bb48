/*
 * Turns vertex and fragment shader source into a linked GL program. compile hands the sources to
 * ShaderCompiler.createProgram, which compiles each stage with loadShader, links them, logs any
 * failure and returns 0 in that case. Both shader objects are deleted once linking has been
 * attempted, so afterwards only the program keeps them. Calls need a thread with a current GL
 * context.
 */
package lifecycle

import android.opengl.GLES20
import app.common.LogUtils

/**
 * Compiles and links GL shader programs. Each call returns the program handle; a shader that does
 * not compile or a program that does not link is logged and gives 0.
 */
object ProgramFactory {
    private const val TAG = "ProgramFactory"

    fun compile(vertexShader: String, fragmentShader: String): Int {
        return ShaderCompiler.createProgram(vertexShader, fragmentShader)
    }

    object ShaderCompiler {
        fun createProgram(vertexShader: String, fragmentShader: String): Int {
            val vertex = loadShader(GLES20.GL_VERTEX_SHADER, vertexShader)
            val fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader)
            // glDeleteShader ignores 0, so this frees whichever stage did compile without checking
            // which one failed.
            if (vertex == 0 || fragment == 0) {
                GLES20.glDeleteShader(vertex)
                GLES20.glDeleteShader(fragment)
                return 0
            }
            val program = GLES20.glCreateProgram()
            GLES20.glAttachShader(program, vertex)
            GLES20.glAttachShader(program, fragment)
            GLES20.glLinkProgram(program)
            val status = IntArray(1)
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
            // Deleting after the link only flags the attached shaders, and GL frees them once the
            // program is deleted.
            GLES20.glDeleteShader(vertex)
            GLES20.glDeleteShader(fragment)
            if (status[0] != GLES20.GL_TRUE) {
                // The info log is read before glDeleteProgram, since the handle is no longer valid
                // afterwards.
                LogUtils.error(TAG, "link program failed: " + GLES20.glGetProgramInfoLog(program))
                GLES20.glDeleteProgram(program)
                return 0
            }
            return program
        }

        fun loadShader(type: Int, source: String): Int {
            val shader = GLES20.glCreateShader(type)
            GLES20.glShaderSource(shader, source)
            GLES20.glCompileShader(shader)
            val status = IntArray(1)
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
            if (status[0] != GLES20.GL_TRUE) {
                // The failed shader object is deleted and 0 is returned, the same value
                // glCreateShader gives on error.
                LogUtils.error(TAG, "compile shader failed: " + GLES20.glGetShaderInfoLog(shader))
                GLES20.glDeleteShader(shader)
                return 0
            }
            return shader
        }
    }
}
