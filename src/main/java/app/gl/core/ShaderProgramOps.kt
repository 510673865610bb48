/*
 * Compiles shaders, links them into programs, and binds and deletes GL names. Every failure
 * becomes an IllegalArgumentException that carries the GL error code and info log, and the failed
 * object is deleted before the throw. A successful link detaches both shaders, so the caller still
 * holds the shader names and deletes them separately through deleteShader.
 */
package app.gl.core

import android.opengl.GLES20

/**
 * 着色器/程序操作：编译、链接、删除着色器和程序。
 */
internal class ShaderProgramOps {

    fun compileShader(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        if (ThreadLocalIntArray.withIntArray { int1Array ->
                GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, int1Array, 0)
            } != GLES20.GL_TRUE) {
            // Formats the pending GL error as four hex digits; for example, 1280 becomes 0x0500.
            val error = String.format("0x%04X", GLES20.glGetError())
            val log = GLES20.glGetShaderInfoLog(shader)
            GLES20.glDeleteShader(shader)
            // The message names the failing stage, and any type other than vertex or fragment gets
            // a generic message.
            when (type) {
                GLES20.GL_VERTEX_SHADER -> throw IllegalArgumentException(
                    "vertex shader compile error($error): \n$log"
                )
                GLES20.GL_FRAGMENT_SHADER -> throw IllegalArgumentException(
                    "fragment shader compile error($error): \n$log"
                )
                else -> throw IllegalArgumentException(
                    "unknown shader compile error: maybe shader type is illegal($error)"
                )
            }
        }
        return shader
    }

    fun linkProgram(vertexShader: Int, fragmentShader: Int): Int {
        val program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, vertexShader)
        GLES20.glAttachShader(program, fragmentShader)
        GLES20.glLinkProgram(program)
        val linkStatus = ThreadLocalIntArray.withIntArray { int1Array ->
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, int1Array, 0)
        }
        // Detaching on success means a later deleteShader frees the shader instead of this program
        // keeping it alive.
        if (linkStatus == GLES20.GL_TRUE) {
            GLES20.glDetachShader(program, vertexShader)
            GLES20.glDetachShader(program, fragmentShader)
            return program
        }
        val glError = String.format("0x%04X", GLES20.glGetError())
        val errorMsg = GLES20.glGetProgramInfoLog(program)
        GLES20.glDeleteProgram(program)
        GLES20.glDetachShader(program, vertexShader)
        GLES20.glDetachShader(program, fragmentShader)
        throw IllegalArgumentException("program link error($glError): \n$errorMsg")
    }

    /**
     * The default 0 unbinds; only nonzero names are validated, so passing 0 never throws here.
     */
    fun useProgram(program: Int = 0) {
        if (program != 0) {
            require(GLES20.glIsProgram(program)) { "input argument must be a program handle" }
        }
        GLES20.glUseProgram(program)
    }

    /**
     * glIsProgram is false for 0 and for deleted names, so both cases throw
     * IllegalArgumentException; deleteShader follows the same rule.
     */
    fun deleteProgram(program: Int) {
        require(GLES20.glIsProgram(program)) { "input argument must be a program handle" }
        GLES20.glDeleteProgram(program)
    }

    fun deleteShader(shader: Int) {
        require(GLES20.glIsShader(shader)) { "input argument must be a shader handle" }
        GLES20.glDeleteShader(shader)
    }
}
