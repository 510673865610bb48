package app.gl.core

import android.opengl.GLES20
import android.opengl.GLES30

/**
 * Manages OpenGL ES Vertex Array Objects (VAOs).
 *
 * This class provides utility methods to create and manage VAOs, which encapsulate
 * the state of vertex attributes, including:
 * - Vertex buffer objects (VBOs) bindings
 * - Vertex attribute pointer configurations
 * - Enabled vertex attribute arrays
 */
class VertexArrayManager {
    /**
     * Creates and configures a Vertex Array Object with the given GPU buffers.
     *
     * This method:
     * 1. Generates a new VAO
     * 2. Binds the VAO to make it active
     * 3. For each buffer in the list:
     *    - Binds the buffer to its target
     *    - Enables and configures all vertex attributes
     * 4. Unbinds the VAO to restore the default state
     *
     * @param buffers List of GPU buffers containing vertex data and attribute configurations
     * @return The handle (ID) of the newly created VAO
     */
    fun bindBuffers(buffers: List<GpuBuffer>): Int {
        // glGenVertexArrays writes the new name into element 0 of the per-thread array, and
        // withIntArray returns that element.
        val vao = ThreadLocalIntArray.withIntArray { GLES30.glGenVertexArrays(1, it, 0) }
        GLES30.glBindVertexArray(vao)
        buffers.forEach { buffer ->
            GLES20.glBindBuffer(buffer.parameters.target, buffer.handle)
            buffer.parameters.metas.forEach {
                GLES20.glEnableVertexAttribArray(it.location)
                GLES20.glVertexAttribPointer(
                    it.location, it.size, it.type, it.normalized, it.stride, it.offset
                )
            }
            // The attribute pointers keep their buffer after this unbind. The element buffer
            // stays bound so the vertex array keeps it.
            if (buffer.parameters.target != GLES20.GL_ELEMENT_ARRAY_BUFFER)
                GLES20.glBindBuffer(buffer.parameters.target, 0)
        }
        // Unbinding the VAO keeps later buffer binds and attribute calls from changing its
        // recorded state.
        GLES30.glBindVertexArray(0)
        return vao
    }

    /**
     * Deletes a Vertex Array Object.
     *
     * @param handle The handle (ID) of the VAO to delete
     * @throws IllegalArgumentException if the handle is not a valid VAO
     */
    fun deleteVertexArray(handle: Int) {
        // glIsVertexArray is false for 0, for names never bound, and for names already deleted.
        // Such handles throw before any delete call.
        if (!GLES30.glIsVertexArray(handle))
            throw IllegalArgumentException("input argument must be a vertex array handle")

        // Reuses this thread's one-element array, filled with the handle.
        GLES30.glDeleteVertexArrays(1, ThreadLocalIntArray.acquire(handle), 0)
    }
}
