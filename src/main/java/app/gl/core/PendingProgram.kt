package app.gl.core

/**
 * A program in [GlResourceManager]'s queues: the manager links it on the GL thread and sets its
 * handle, and -1 once it is deleted.
 */
interface PendingProgram : GpuProgram {
    fun setHandle(handle: Int)

    /** True while the program holds a GL handle. */
    fun isAllocated(): Boolean
}
