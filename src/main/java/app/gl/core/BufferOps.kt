/*
 * Creates and deletes GL buffer objects on the current context; createBuffer uploads the data once
 * and leaves the target unbound, and deleteBuffer accepts only live buffer names.
 */
package app.gl.core

import android.opengl.GLES20
import java.nio.Buffer

/**
 * 缓冲区操作：创建/删除 VBO、IBO。
 */
internal class BufferOps {

    data class BufferUsage(val target: Int, val usage: Int)

    fun createBuffer(size:Int, data: Buffer, usage: BufferUsage): Int {
        val handle = ThreadLocalIntArray.withIntArray { int1Array ->
            GLES20.glGenBuffers(1, int1Array, 0)
        }
        GLES20.glBindBuffer(usage.target, handle)
        GLES20.glBufferData(usage.target, size, data, usage.usage)
        /**
         * Rebinding 0 restores the target, so later buffer calls on the same target don't write
         * into this buffer.
         */
        GLES20.glBindBuffer(usage.target, 0)
        return handle
    }

    fun deleteBuffer(buffer: Int) {
        require(GLES20.glIsBuffer(buffer)) { "input argument must be a buffer handle" }
        GLES20.glDeleteBuffers(1, ThreadLocalIntArray.acquire(buffer), 0)
    }
}
