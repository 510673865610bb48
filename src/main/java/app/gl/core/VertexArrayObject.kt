/*
 * Describes a GL object that exposes its GPU buffers and reports type "vao".
 */
package app.gl.core

interface VertexArrayObject : GlObject {
    fun getBuffers(): List<GpuBuffer>

    override val type: String get() = "vao"
}
