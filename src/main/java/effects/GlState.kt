package effects

import android.opengl.GLES20

/**
 * Creates and deletes GL framebuffers, renderbuffers and buffers one name at a time, on the thread
 * whose GL context is current.
 */
object GlState {
    private val name = IntArray(1)

    fun genFramebuffer(): Int = synchronized(name) {
        GLES20.glGenFramebuffers(1, name, 0)
        name[0]
    }

    fun genRenderbuffer(): Int = synchronized(name) {
        GLES20.glGenRenderbuffers(1, name, 0)
        name[0]
    }

    fun deleteFramebuffer(id: Int) {
        GLES20.glDeleteFramebuffers(1, intArrayOf(id), 0)
    }

    fun deleteRenderbuffer(id: Int) {
        GLES20.glDeleteRenderbuffers(1, intArrayOf(id), 0)
    }

    fun deleteBuffer(id: Int) {
        GLES20.glDeleteBuffers(1, intArrayOf(id), 0)
    }
}
