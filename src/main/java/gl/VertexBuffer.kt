package gl

import android.opengl.GLES20
import java.nio.FloatBuffer
import lifecycle.Disposable

/**
 * A GL array buffer holding [count] floats. Attributes set on it are enabled on bind() and
 * disabled on unbind(); offset and stride count floats.
 */
class VertexBuffer(private val count: Int, private val data: FloatBuffer) : Disposable {
    private val handle = IntArray(1)
    private val attributes = ArrayList<IntArray>()

    init {
        GLES20.glGenBuffers(1, handle, 0)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, handle[0])
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, count * 4, data, GLES20.GL_STATIC_DRAW)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
    }

    fun setAttribute(index: Int, valueCount: Int, offset: Int, stride: Int) {
        if (index >= 0) {
            attributes.add(intArrayOf(index, valueCount, offset, stride))
        }
    }

    fun bind() {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, handle[0])
        for (a in attributes) {
            GLES20.glEnableVertexAttribArray(a[0])
            GLES20.glVertexAttribPointer(a[0], a[1], GLES20.GL_FLOAT, false, a[3] * 4, a[2] * 4)
        }
    }

    fun unbind() {
        for (a in attributes) {
            GLES20.glDisableVertexAttribArray(a[0])
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
    }

    /** Overwrites [count] floats of the buffer from float [offset] with [data]. */
    fun setData(offset: Int, count: Int, data: java.nio.Buffer) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, handle[0])
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, offset * 4, count * 4, data)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
    }

    override fun dispose() {
        GLES20.glDeleteBuffers(1, handle, 0)
    }
}
