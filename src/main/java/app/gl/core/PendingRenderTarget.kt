package app.gl.core

/**
 * A render target in [GlResourceManager]'s queues: the manager creates its framebuffer and colour
 * texture on the GL thread and sets both ids, and -1 once they are deleted.
 */
interface PendingRenderTarget : RenderTarget {
    fun setIds(framebufferId: Int, textureId: Int)

    /** True while the render target holds a framebuffer. */
    fun isAllocated(): Boolean
}
