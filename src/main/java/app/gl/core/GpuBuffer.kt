/*
 * Describes a GPU buffer: its source data, Parameters for the upload (target, usage, byte size)
 * and one MetaData entry per vertex attribute layout.
 */
package app.gl.core

import android.opengl.GLES30
import java.nio.Buffer

/**
 * GPU 缓冲区对象接口：管理 OpenGL 缓冲区。
 */
interface GpuBuffer : GlObject {
    val data: Buffer
    val parameters: Parameters

    override val type: String
        get() = "buffer"

    data class Parameters(
        val target: Int,
        val usage: Int,
        val size: Int,
        val metas: List<MetaData>,
    )

    /**
     * The default stride assumes 4-byte floats, so size 3 gives a 12-byte stride.
     */
    data class MetaData(
        val location: Int = 0,
        val size: Int = 0,
        val type: Int = GLES30.GL_FLOAT,
        val normalized: Boolean = false,
        val stride: Int = size * 4,
        val offset: Int = 0
    )
}
