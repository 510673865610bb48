package app.gl.core

/**
 * A buffer in [GlResourceManager]'s queues: the manager sets its handle once the buffer is created
 * on the GL thread, and -1 once it is deleted.
 */
interface HandleHolder : GpuBuffer {
    fun setHandle(handle: Int)

    /** True while the buffer holds a GL handle. */
    fun isAllocated(): Boolean
}
