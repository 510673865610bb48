package app.gl.core

import java.nio.Buffer

internal class GpuBufferImpl(
    override val name: String,
    override val data: Buffer,
    override val parameters: GpuBuffer.Parameters
) : GpuBuffer, HandleHolder {

    /**
     * -1 means no GL buffer yet; isAllocated turns true once setHandle is called.
     */
    override var handle: Int = -1
        private set

    override fun setHandle(handle: Int) {
        this.handle = handle
    }

    override fun isAllocated(): Boolean {
        return handle != -1
    }
}
