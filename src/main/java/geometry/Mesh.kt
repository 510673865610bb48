/*
 * Allocates two GL buffers at construction and fills them, one with float vertices and one with
 * short indices. updateData rewrites part of both through a shared offset. bind makes both buffers
 * current and points each recorded attribute at the vertex buffer, and unbind reverses that.
 * Attributes recorded by setVertexAttribute take effect from the next bind, and dispose frees both
 * buffers.
 */
package geometry

import android.opengl.GLES20
import lifecycle.Disposable
import java.nio.FloatBuffer
import java.nio.ShortBuffer

/**
 * A GL vertex buffer of [maxVertices] floats with an index buffer of [maxIndices] shorts. Attributes
 * set on it are enabled on bind() and disabled on unbind(); offset and stride count floats.
 */
class Mesh(maxVertices: Int, vertices: FloatBuffer, maxIndices: Int, indices: ShortBuffer) : Disposable {
    /**
     * buffers[0] is the vertex buffer and buffers[1] the index buffer, and every method relies on
     * that order.
     */
    private val buffers = IntArray(2)
    private val attributes = ArrayList<IntArray>()

    init {
        GLES20.glGenBuffers(2, buffers, 0)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[0])
        // The size is in bytes at four per float, so maxVertices 100 reserves 400 bytes; the
        // binding is cleared afterwards so later buffer calls don't land here.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, maxVertices * 4, vertices, GLES20.GL_DYNAMIC_DRAW)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, buffers[1])
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, maxIndices * 2, indices, GLES20.GL_DYNAMIC_DRAW)
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0)
    }

    fun setVertexAttribute(location: Int, size: Int, offset: Int, stride: Int) {
        attributes.add(intArrayOf(location, size, offset, stride))
    }

    /** Uploads the first [vertexCount] floats and [indexCount] shorts of the arrays from [offset]. */
    fun updateData(offset: Int, vertexCount: Int, vertices: FloatArray, indexCount: Int, indices: ShortArray) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[0])
        // One offset serves both buffers, scaled by 4 for floats and 2 for shorts: offset 10
        // writes vertices from byte 40 and indices from byte 20, and each write must stay within
        // the size reserved at construction.
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, offset * 4, vertexCount * 4, FloatBuffer.wrap(vertices, 0, vertexCount))
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, buffers[1])
        GLES20.glBufferSubData(GLES20.GL_ELEMENT_ARRAY_BUFFER, offset * 2, indexCount * 2, ShortBuffer.wrap(indices, 0, indexCount))
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0)
    }

    fun bind() {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[0])
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, buffers[1])
        for (a in attributes) {
            GLES20.glEnableVertexAttribArray(a[0])
            // Stride and offset were recorded in floats and become bytes here: offset 3 with
            // stride 5 reads from byte 12, every 20 bytes.
            GLES20.glVertexAttribPointer(a[0], a[1], GLES20.GL_FLOAT, false, a[3] * 4, a[2] * 4)
        }
    }

    fun unbind() {
        // Disables exactly the locations bind enabled, so a later draw with another buffer doesn't
        // read these arrays.
        for (a in attributes) GLES20.glDisableVertexAttribArray(a[0])
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0)
    }

    override fun dispose() {
        GLES20.glDeleteBuffers(2, buffers, 0)
    }
}
