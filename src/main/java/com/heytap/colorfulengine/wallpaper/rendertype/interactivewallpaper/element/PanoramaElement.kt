/*
 * Draws a texture on a sphere of radius 100 whose centre is near the camera, so the image is seen
 * from inside the sphere. initAttributes resolves the image path, an optional field of view and a
 * -90 degree offset on the Y rotation. prepareRenderResource builds the sphere's vertex buffer and
 * uploads a triangle index buffer. drawTexture binds both buffers each frame, and dispose frees
 * them. prepareRenderResource must run with a GL context current before the first draw.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.element

import android.opengl.GLES20
import android.opengl.Matrix

import com.heytap.colorfulengine.ColorfulException
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.BinaryExpression
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.ConstExpression
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.model.TextureModel
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.model.VariableModel

import gl.VertexBuffer

import shader.ShaderProgram

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

import kotlin.math.cos
import kotlin.math.sin

import app.common.LogUtils
import app.common.StatisticsUtils

import effects.EffectsLogger

import org.xmlpull.v1.XmlPullParser

class PanoramaElement(id: String) : BaseElement(id) {
    companion object {
        private const val TAG = "PANORAMA"
        private const val X_SEGMENTS = 50
        private const val Y_SEGMENTS = 50
        /**
         * There are 50 by 50 grid cells, each split into two triangles of three indices, giving
         * 15000 indices; this matches the index array built in prepareRenderResource.
         */
        private const val VERTEX_COUNT = X_SEGMENTS * Y_SEGMENTS * 6
        private const val RADIUS = 100
    }

    var srcPath: String? = ""
    private var vertexArray: VertexBuffer? = null
    /**
     * Holds the GL name of the index buffer; it is 0 until prepareRenderResource creates the
     * buffer.
     */
    private var indicesBuffer = 0
    var fovy = 90f


    override fun onSetCameraAndProject() {
        // The eye sits at (0,0,1) looking at the origin with Y up, well inside the radius-100
        // sphere; the far plane of 150 still covers the sphere's surface.
        Matrix.setLookAtM(viewMatrix, 0, 0F, 0f, 1.0f, 0f, 0F, 0F, 0F, 1F, 0F);
        Matrix.perspectiveM(projectMatrix, 0, fovy,
            surfaceWidth / surfaceHeight, 0.1f, 150f)
    }

    override fun renderType(): ShaderType {
        return ShaderType.TEXTURE
    }

    override fun drawTexture(shaderProgram: ShaderProgram, textureModel: TextureModel) {
        super.drawTexture(shaderProgram, textureModel)
        // Back-face culling is turned on only for this draw and switched off again at the end, so
        // other elements are not affected.
        GLES20.glEnable(GLES20.GL_CULL_FACE)
        GLES20.glCullFace(GLES20.GL_BACK)
        shaderProgram.begin()
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        // srcPath is set by initAttributes, which throws if the file is missing.
        textureModel.getTexture(srcPath!!).bind()
        shaderProgram.setUniformf("u_alpha", 1f)

        vertexArray?.bind()//设置过一次，无需反复设置

        // The index buffer was unbound after upload, so it has to be bound again before drawing
        // with offset 0 into it.
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indicesBuffer)
        GLES20.glDrawElements(
            GLES20.GL_TRIANGLES,
            VERTEX_COUNT, GLES20.GL_UNSIGNED_INT, 0
        )

        // 清除VBO状态
        vertexArray?.unbind()
        shaderProgram.end()
        GLES20.glDisable(GLES20.GL_CULL_FACE)
    }

    override fun prepareRenderResource(shaderProgram: ShaderProgram) {
        // Vertices are written five floats each: position x, y and z, then texture u and v.
        val vertexData = FloatArray(6 * (X_SEGMENTS + 1) * (Y_SEGMENTS + 1) + 6)
        var idx = 0
        for (latNumber in 0..Y_SEGMENTS) {
            // Latitude theta runs from 0 to pi, so latNumber 0 is the top pole, where y equals
            // RADIUS times cos 0, which is 100.
            val theta = latNumber / Y_SEGMENTS.toFloat() * Math.PI
            val sinTheta = sin(theta)
            val cosTheta = cos(theta)
            for (longNumber in 0..X_SEGMENTS) {
                // Longitude phi runs from 0 to 2pi; column 50 repeats column 0's position but gets
                // u equal to 1, so the texture seam wraps without sharing a vertex.
                val phi = longNumber / X_SEGMENTS.toFloat() * 2 * Math.PI
                val sinPhi = sin(phi)
                val cosPhi = cos(phi)
                vertexData[idx++] = RADIUS * (sinTheta * cosPhi).toFloat()
                vertexData[idx++] = RADIUS * cosTheta.toFloat()
                vertexData[idx++] = RADIUS * (sinTheta * sinPhi).toFloat()
                // Texture coordinates follow longitude and latitude linearly, so latNumber 25
                // gives v equal to 0.5.
                vertexData[idx++] = longNumber / X_SEGMENTS.toFloat()
                vertexData[idx++] = latNumber / Y_SEGMENTS.toFloat()
            }
        }

        val vertexCount = vertexData.size
        val mForByteBuffer = ByteBuffer.allocateDirect(4 * vertexData.size)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().put(vertexData).position(0)
        vertexArray = VertexBuffer(vertexCount, mForByteBuffer)
        val a_position = shaderProgram.getAttributeLocation("a_position")
        val a_texCoord0 = shaderProgram.getAttributeLocation("a_texCoord0")
        // Stride 5 floats per vertex: the position starts at offset 0 and texCoord0 at offset 3.
        vertexArray?.setAttribute(a_position, 3, 0, 5)
        vertexArray?.setAttribute(a_texCoord0, 2, 3, 5)

        val indices = IntArray((X_SEGMENTS * Y_SEGMENTS * 6))
        var index = 0
        for (i in 0 until Y_SEGMENTS) {
            for (j in 0 until X_SEGMENTS) {
                // Each row has 51 vertices. For i = 0 and j = 0, first is 0 and second is 51,
                // giving triangles (0,51,52) and (0,52,1). The largest index is 2600, the last of
                // 51 by 51 vertices.
                val first = (i * (X_SEGMENTS + 1)) + j
                val second = first + X_SEGMENTS + 1

                indices[index++] = first
                indices[index++] = second
                indices[index++] = second + 1
                indices[index++] = first
                indices[index++] = second + 1
                indices[index++] = first + 1
            }
        }

        val indicesByteBuffer =
            ByteBuffer.allocateDirect(indices.size * 4).order(ByteOrder.nativeOrder())
                .asIntBuffer()
                .put(indices).position(0)
        val vbo = IntArray(1)
        GLES20.glGenBuffers(1, vbo, 0)
        indicesBuffer = vbo[0]
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indicesBuffer)
        // The index data is copied to the GPU once as a static buffer; drawTexture reuses it every
        // frame.
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indices.size * 4, indicesByteBuffer,
            GLES20.GL_STATIC_DRAW)
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0)
        // A GL error here is only logged; it does not stop preparation.
        EffectsLogger.getGlError()?.let {
            LogUtils.error(TAG, "create indices buffer failed $it")
        }
    }

    override fun dispose(){
         vertexArray?.dispose()
        // Frees the two GPU buffers created in prepareRenderResource.
        GLES20.glDeleteBuffers(1, intArrayOf(indicesBuffer), 0)
    }

    override fun initAttributes(resDir: String, parser: XmlPullParser, variableList: VariableModel) {
        super.initAttributes(resDir, parser, variableList)
        // Without a src attribute the element cannot be built, so a ColorfulException is thrown.
        val src = parser.getAttributeValue(null, "src")
            ?: throw ColorfulException("PanoramaElement must define src")
        srcPath = resDir + File.separatorChar + src
        if (!File(srcPath!!).exists()) {
            StatisticsUtils.reportResourceNotFound(
                "interactivewallpaper.$TAG",
                srcPath,
                "image_not_found"
            )
            // A missing image is reported to statistics first, then an exception is thrown that
            // names only the file's last path segment.
            throw ColorfulException("can not find resource: " + srcPath?.split("/")?.last())
        }
        // The fovy attribute is optional; when it is absent, fovy stays at 90.
        val fovy = parser.getAttributeValue(null, "fovy")
        if (fovy != null) {
            this.fovy = fovy.toFloat()
        }
        rotate_y?.let {
            // Offset the Y rotation by -90 degrees
            val falseExpression = ConstExpression(-90f)
            // Wraps the existing Y rotation so its value is shifted by -90; for example, an
            // expression giving 30 yields -60.
            val add = BinaryExpression(it, falseExpression, "+")
            // The combined expression is notified once with (0, 0) before it replaces rotate_y.
            add.onValueChange(0f, 0f)
            rotate_y = add
        }

    }
}
