/*
 * A vertex array object that holds its buffers and a settable GL handle, with -1 meaning no handle
 * has been assigned yet.
 */
package app.gl.core

class VertexArrayImpl(
    override val name: String,
    private val buffers: List<GpuBuffer>
) : VertexArrayObject, Bindable2 {

    /**
     * -1 means no GL name has been assigned yet, and isAllocated checks exactly this sentinel.
     */
    override var handle: Int = -1
        private set

    override fun setHandle(handle: Int) {
        this.handle = handle
    }

    override fun isAllocated(): Boolean = handle != -1
    override fun getBuffers(): List<GpuBuffer> = buffers
    /**
     * Both interfaces supply these members, so each override picks Bindable2's version; type
     * therefore comes from Bindable2 rather than VertexArrayObject's "vao".
     */
    override val type: String get() = super<Bindable2>.type
    override val isReady: Boolean get() = super<Bindable2>.isReady
    override val isDeleted: Boolean get() = super<Bindable2>.isDeleted
    override val isMapped: Boolean get() = super<Bindable2>.isMapped
    override val isLinked: Boolean get() = super<Bindable2>.isLinked
}
