/*
 * Draws a textured quad from an interleaved float array held in a GPU vertex buffer. The secondary
 * constructor builds that array for a quad with full 0 to 1 texture coordinates shifted by an
 * offset. setAttributes assumes the five-float x, y, z, u, v layout, while setAttribute lets other
 * layouts be described. draw always issues four strip vertices.
 */
package app.render2

import android.opengl.GLES20.GL_TRIANGLE_STRIP
import android.opengl.GLES20.glDrawArrays
import app.math2.Vec2
import app.math2.Vec3
import gl.VertexBuffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import lifecycle.Disposable

/**
 * Draws a quad.
 * Uses drawcalls, no shader.
 */
open class TextureQuad(array: FloatArray): Disposable {

    /**
     * Any float array is accepted as is, but draw reads four vertices, so a caller's array needs
     * at least four vertices in the layout set through the attribute calls.
     */
    private val vertexBuffer = VertexBuffer(
            array.size,
            ByteBuffer.allocateDirect(array.size * 4).order(ByteOrder.nativeOrder())
                    .asFloatBuffer()
                    .put(array).position(0)
    )

    /**
     * @param rotated false flips the texture upside down
     * @param width width of the quad
     * @param height height of the quad
     */
    constructor(rotated: Boolean = true, width: Float = 2f, height: Float = -2f, vertexOffset: Vec3 = Vec3(0f, 0f, 0f), textureOffset: Vec2 = Vec2(0f, 0f)) : this(
            if (rotated) {
                // Corners go top-left, top-right, bottom-left, bottom-right with the unit texture
                // square moved by textureOffset. For example, an offset of (0.5, 0) gives u from
                // 0.5 to 1.5 and v from 0 to 1.
                floatArrayOf(
                        -width / 2 + vertexOffset.x, height / 2 + vertexOffset.y, vertexOffset.z,
                        0f + textureOffset.x, 0f + textureOffset.y,
                        width / 2 + vertexOffset.x, height / 2 + vertexOffset.y, vertexOffset.z,
                        1f + textureOffset.x, 0f + textureOffset.y,
                        -width / 2 + vertexOffset.x, -height / 2 + vertexOffset.y, vertexOffset.z,
                        0f + textureOffset.x, 1f + textureOffset.y,
                        width / 2 + vertexOffset.x, -height / 2 + vertexOffset.y, vertexOffset.z,
                        1f + textureOffset.x, 1f + textureOffset.y)
            } else {
                // Same positions, but v is swapped between top and bottom rows, which flips the
                // texture vertically.
                floatArrayOf(
                        -width / 2 + vertexOffset.x, height / 2 + vertexOffset.y, vertexOffset.z,
                        0f + textureOffset.x, 1f + textureOffset.y,
                        width / 2 + vertexOffset.x, height / 2 + vertexOffset.y, vertexOffset.z,
                        1f + textureOffset.x, 1f + textureOffset.y,
                        -width / 2 + vertexOffset.x, -height / 2 + vertexOffset.y, vertexOffset.z,
                        0f + textureOffset.x, 0f + textureOffset.y,
                        width / 2 + vertexOffset.x, -height / 2 + vertexOffset.y, vertexOffset.z,
                        1f + textureOffset.x, 0f + textureOffset.y)
            })

    override fun dispose() {
        vertexBuffer.dispose()
    }

    fun setAttributes(positionLocation: Int, textureLocation: Int) {
        if (positionLocation != -1)
            vertexBuffer.setAttribute(positionLocation, 3, 0, 5)
        if (textureLocation != -1)
            vertexBuffer.setAttribute(textureLocation, 2, 3, 5)
    }

    /**
     * Passes a custom layout straight to the buffer, for arrays that don't use the five-float
     * stride that setAttributes expects.
     */
    fun setAttribute(index: Int, valueCount: Int, offset: Int, stride: Int) {
        vertexBuffer.setAttribute(index, valueCount, offset, stride)
    }

    open fun draw() {
        vertexBuffer.bind()
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4)
        vertexBuffer.unbind()
    }

}
