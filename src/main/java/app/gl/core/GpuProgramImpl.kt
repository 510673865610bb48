/*
 * Program wrapper whose handle stays -1 until setHandle stores a linked name; use() then binds it
 * through ShaderProgramOps, and unbind() binds 0.
 */
package app.gl.core

internal class GpuProgramImpl constructor(
    override val name: String,
    override val vertexSource: String,
    override val fragmentSource: String,
    private val parameters: GpuProgram.ProgramParameters,
    private val programWorker: ShaderProgramOps,
) : GpuProgram, PendingProgram {

    override var handle: Int = -1
        private set

    private fun requireValid() {
        check(isAllocated()) { "Invalid GLProgram" }
    }

    override fun setHandle(handle: Int) {
        this.handle = handle
    }

    override fun use() {
        requireValid()
        programWorker.useProgram(handle)
    }

    /**
     * There is no allocation check here, because binding program 0 is valid even before setHandle.
     */
    override fun unbind() {
        programWorker.useProgram()
    }

    override fun isAllocated(): Boolean {
        return handle != -1
    }
}
