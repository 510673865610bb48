/*
 * Builds a four-vertex quad in a GPU vertex buffer and draws it as a triangle strip. Each vertex
 * is five floats, x, y, z then u, v, and the texture rectangle comes from a Vec4 read as u0 = x,
 * v0 = y, u1 = z, v1 = w. The rotated flag swaps width and height and turns the texture mapping a
 * quarter turn. setAttributes binds that layout to shader locations before draw, updateGeometry
 * rewrites the same buffer in place, and dispose frees it.
 */
package app.render2

import android.opengl.GLES20.GL_TRIANGLE_STRIP
import android.opengl.GLES20.glDrawArrays
import app.math2.Vec3
import app.math2.Vec4
import gl.VertexBuffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import lifecycle.Disposable

/**
 * Draws a quad
 *
 */
open class QuadSprite(private var rotated: Boolean = true, sizeX: Float = 2f, sizeY: Float = -2f, vertexOffset: Vec3 = Vec3(0f, 0f, 0f), textureOffset: Vec4 = Vec4(0f, 0f, 0f, 0f)): Disposable {

    /**
     * When not rotated, sizeX and sizeY trade places. With the defaults 2 and -2, rotated gives
     * width 2 and height -2, while not rotated gives width -2 and height 2.
     */
    private var width = if (rotated) sizeX else sizeY
    private var height = if (rotated) sizeY else sizeX

    private val vertexOffset = vertexOffset

    private var textureOffset = textureOffset
    /**
     * Vertex order is top-left, top-right, bottom-left, bottom-right, which the strip turns into
     * two triangles. Traced with the defaults and zero offsets, vertex 0 is (-1, -1, 0), because
     * height is -2 and height / 2 is -1.
     */
    private val vertexBuffer = if (rotated) {
        val array = floatArrayOf(
                -width / 2 + vertexOffset.x, height / 2 + vertexOffset.y, vertexOffset.z, textureOffset.x, textureOffset.y,
                width / 2 + vertexOffset.x, height / 2 + vertexOffset.y, vertexOffset.z, textureOffset.z, textureOffset.y,
                -width / 2 + vertexOffset.x, -height / 2 + vertexOffset.y, vertexOffset.z, textureOffset.x, textureOffset.w,
                width / 2 + vertexOffset.x, -height / 2 + vertexOffset.y, vertexOffset.z, textureOffset.z, textureOffset.w)

        // Four bytes per float, native byte order for GL, and position(0) so the upload starts at
        // the first float; 20 floats become an 80-byte direct buffer.
        VertexBuffer(array.size, ByteBuffer.allocateDirect(array.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(array).position(0))

    } else {
        // The texture corners shift one place around the quad: top-left takes (x, w), top-right
        // (x, y), bottom-left (z, w) and bottom-right (z, y), so u runs down the quad and v across
        // it.
        val array = floatArrayOf(
                -width / 2 + vertexOffset.x, height / 2 + vertexOffset.y, vertexOffset.z, textureOffset.x, textureOffset.w,
                width / 2 + vertexOffset.x, height / 2 + vertexOffset.y, vertexOffset.z, textureOffset.x, textureOffset.y,
                -width / 2 + vertexOffset.x, -height / 2 + vertexOffset.y, vertexOffset.z, textureOffset.z, textureOffset.w,
                width / 2 + vertexOffset.x, -height / 2 + vertexOffset.y, vertexOffset.z, textureOffset.z, textureOffset.y)

        VertexBuffer(array.size, ByteBuffer.allocateDirect(array.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(array).position(0))

    }

    override fun dispose() {
        vertexBuffer.dispose()
    }

    /**
     * Stride 5 with offset 0 takes three position floats, and offset 3 takes two texture floats. A
     * location of -1, the GL value for an attribute the shader lacks, is skipped.
     */
    fun setAttributes(positionLocation: Int, textureLocation: Int) {
        if (positionLocation != -1)
            vertexBuffer.setAttribute(positionLocation, 3, 0, 5)
        if (textureLocation != -1)
            vertexBuffer.setAttribute(textureLocation, 2, 3, 5)
    }

    open fun draw() {
        vertexBuffer.bind()
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4)
        vertexBuffer.unbind()
    }

    /**
     * Rebuilds the same 20-float layout as the constructor from the new size, flag and texture
     * rectangle. vertexOffset keeps its construction value.
     */
    fun updateGeometry(rotated: Boolean, sizeX: Float, sizeY: Float, textureOffset: Vec4) {
        this.rotated = rotated
        width = if (rotated) sizeX else sizeY
        height = if (rotated) sizeY else sizeX
        this.textureOffset = textureOffset

        val array = if (rotated) {
            floatArrayOf(
                    -width / 2 + vertexOffset.x, height / 2 + vertexOffset.y, vertexOffset.z,
                    textureOffset.x, textureOffset.y,
                    width / 2 + vertexOffset.x, height / 2 + vertexOffset.y, vertexOffset.z,
                    textureOffset.z, textureOffset.y,
                    -width / 2 + vertexOffset.x, -height / 2 + vertexOffset.y, vertexOffset.z,
                    textureOffset.x, textureOffset.w,
                    width / 2 + vertexOffset.x, -height / 2 + vertexOffset.y, vertexOffset.z,
                    textureOffset.z, textureOffset.w)

        } else {
            floatArrayOf(
                    -width / 2 + vertexOffset.x, height / 2 + vertexOffset.y, vertexOffset.z,
                    textureOffset.x, textureOffset.w,
                    width / 2 + vertexOffset.x, height / 2 + vertexOffset.y, vertexOffset.z,
                    textureOffset.x, textureOffset.y,
                    -width / 2 + vertexOffset.x, -height / 2 + vertexOffset.y, vertexOffset.z,
                    textureOffset.z, textureOffset.w,
                    width / 2 + vertexOffset.x, -height / 2 + vertexOffset.y, vertexOffset.z,
                    textureOffset.z, textureOffset.y)
        }

        val floatBuffer = ByteBuffer.allocateDirect(array.size * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer()
                .put(array).position(0)

        // Overwrites the existing buffer from index 0, which fits because the array length is
        // always 20, the size the buffer was created with.
        vertexBuffer.setData(0, array.size, floatBuffer)
    }

}
