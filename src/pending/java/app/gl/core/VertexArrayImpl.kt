package app.gl.core

class VertexArrayImpl(
    private val name: String,
    private val buffers: List<GpuBuffer>
) : VertexArrayObject, Bindable2 {

    /**
     * -1 means no GL name has been assigned yet, and isVao checks exactly this sentinel.
     */
    private var handle: Int = -1

    override fun setHandle(handle: Int) {
        this.handle = handle
    }

    override val isVao: Boolean get() = handle != -1
    override fun getBuffers(): List<GpuBuffer> = buffers
    override fun getName(): String = name
    override fun getType(): String = super.getType()
    override fun isReady(): Boolean = super.isReady()
    override fun isDeleted(): Boolean = super.isDeleted()
    override fun getHandle(): Int = handle
    override fun isMapped(): Boolean = super.isMapped()
    override fun isLinked(): Boolean = super.isLinked()
}
