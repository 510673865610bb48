package app.gl.core

/**
 * A vertex array in [GlResourceManager]'s queues: the manager binds its buffers on the GL thread and
 * sets its handle, and -1 once it is deleted.
 */
interface Bindable2 : VertexArrayObject {
    fun setHandle(handle: Int)

    /** True while the vertex array holds a GL handle. */
    fun isAllocated(): Boolean
}
