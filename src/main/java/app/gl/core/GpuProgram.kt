/*
 * A shader program with its GLSL sources; use() binds it for drawing and unbind() clears the
 * binding.
 */
package app.gl.core

/**
 * GPU 程序对象接口：管理 OpenGL 着色器程序。
 */
interface GpuProgram : GlObject {

    val vertexSource: String
    val fragmentSource: String

    override val type: String
        get() = "program"

    class ProgramParameters

    fun use()
    fun unbind()
}
