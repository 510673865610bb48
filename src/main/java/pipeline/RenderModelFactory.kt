package pipeline

import android.opengl.GLES20
import com.oplus.uiphy.glengine.patternglass.PatternGlassRenderer.RenderModel
import com.oplus.uiphy.glengine.patternglass.PatternGlassRenderer.VertexMeta
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Builds the model that every pattern-glass pass draws: one quad over the whole target, a 4-vertex
 * triangle strip of (x, y, z, u, v) floats read by the shaders as aPos (location 0) and aUv
 * (location 1). Bottom-left is uv (0, 0), so a bitmap uploaded, drawn and read back keeps its rows.
 */
internal class RenderModelFactory private constructor() {

    fun create(): RenderModel {
        val data = ByteBuffer.allocateDirect(QUAD.size * Float.SIZE_BYTES)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD).position(0)
        return RenderModel(
            target = GLES20.GL_ARRAY_BUFFER,
            usage = GLES20.GL_STATIC_DRAW,
            vertexCount = QUAD.size / FLOATS_PER_VERTEX,
            dataSize = QUAD.size * Float.SIZE_BYTES,
            data = data,
            vertexMetas = listOf(
                VertexMeta(0, 3, GLES20.GL_FLOAT, false, STRIDE, 0),
                VertexMeta(1, 2, GLES20.GL_FLOAT, false, STRIDE, 3 * Float.SIZE_BYTES),
            ),
        )
    }

    companion object {
        val instance = RenderModelFactory()

        private const val FLOATS_PER_VERTEX = 5
        private const val STRIDE = FLOATS_PER_VERTEX * Float.SIZE_BYTES
        private val QUAD = floatArrayOf(
            -1f, -1f, 0f, 0f, 0f,
            1f, -1f, 0f, 1f, 0f,
            -1f, 1f, 0f, 0f, 1f,
            1f, 1f, 0f, 1f, 1f,
        )
    }
}
