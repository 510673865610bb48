/*
 * Draws a skeleton's slots by packing their attachments into one shared mesh and issuing as few
 * glDrawElements calls as possible. Each vertex is 8 floats: x, y at offset 0, premultiplied r, g,
 * b, a at offset 2, and u, v at offset 6. bindAttributes maps these offsets to the shader.
 * renderSkeleton walks the slots and builds world vertices for region and mesh attachments. It
 * tints them, routes them through the clipper while a clip is open, and appends them to CPU
 * arrays. A batch is flushed when the texture changes, when the arrays would overflow, at the last
 * slot, and once more at the end.
 */
package app.mesh

import android.opengl.GLES20
import geometry.Mesh
import render.Texture2
import graphics.Color
import lifecycle.Disposable
import render.mesh.ClippingAttachment
import render.mesh.MeshAttachment
import render.mesh.RegionAttachment
import java.nio.ByteBuffer
import java.nio.ByteOrder

class SkeletonBatcher : Disposable {
    companion object {
        /**
         * Counts floats, not vertices: 120000 floats at 8 per vertex is 15000 vertices, so every
         * rebased index fits in a short.
         */
        private const val MAX_VERTICES = 120000
        private const val MAX_INDICES = 40000
        /**
         * Floats per vertex, used as the stride in the arrays and in bindAttributes.
         */
        private const val VERTEX_SIZE = 8
    }

    private var mesh: Mesh? = null
    private var vertexCount = 0
    private var indexCount = 0
    /**
     * Two triangles, 0-1-2 and 2-3-0, covering a region attachment's four corners.
     */
    private val quadIndices = shortArrayOf(0, 1, 2, 2, 3, 0)
    private val clipper = SkeletonClipper()
    private var texture: Texture2? = null
    private var maxVertices = MAX_VERTICES
    private var maxIndices = MAX_INDICES
    private var vertices = FloatArray(MAX_VERTICES)
    private var indices = ShortArray(MAX_INDICES)

    /**
     * Both buffers are direct and in native byte order, at 4 bytes per float and 2 per short. They
     * are rewound to position 0 so the mesh reads from their start.
     */
    private fun createMesh(vertices: FloatArray, indices: ShortArray) {
        mesh = Mesh(
            vertices.size,
            ByteBuffer.allocateDirect(vertices.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(vertices)
                .position(0),
            indices.size,
            ByteBuffer.allocateDirect(indices.size * 2).order(ByteOrder.nativeOrder()).asShortBuffer().put(indices)
                .position(0)
        )
    }

    /**
     * Uploads the arrays, binds the texture and mesh, and draws indexCount indices as triangles.
     * It then resets both counters so the next append starts at offset 0.
     */
    private fun flush(texture: Texture2?, vertices: FloatArray?, indices: ShortArray?, indexCount: Int) {
        if (vertices != null && indices != null) {
            uploadVertices(vertices, indices)
        }
        texture?.bind()
        mesh?.bind()
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, 0)
        mesh?.unbind()
        this.vertexCount = 0
        this.indexCount = 0
        // The full arrays are zeroed because uploadVertices always sends their whole capacity, not
        // only the part filled by this batch.
        this.vertices.indices.forEach {
            this.vertices[it] = 0F
        }
        this.indices.indices.forEach {
            this.indices[it] = 0
        }
    }

    /**
     * Copies numFloats floats at vertexCount and shifts each index by the number of vertices
     * already queued. For example, after two quads vertexCount is 64 floats, or 8 vertices, so a
     * new quad's index 2 is stored as 10.
     */
    private fun appendVertices(vertices: FloatArray, indices: ShortArray, numFloats: Int, numIndices: Int) {
        vertices.copyInto(this.vertices, vertexCount, 0, numFloats)
        for (i in 0 until numIndices) {
            this.indices[indexCount + i] = (indices[i] + vertexCount / VERTEX_SIZE).toShort()
        }
        vertexCount += numFloats
        indexCount += numIndices
    }

    private fun appendSlot(
        slot: WidgetInput,
        vertices: FloatArray,
        indices: ShortArray,
        numFloats: Int,
        numIndices: Int,
        skeleton: RenderResult
    ) {
        // The strict comparisons keep both arrays below capacity. If the slot does not fit, the
        // queued batch is drawn first and the slot starts the emptied arrays. That slot is then
        // drawn by a later flush or by the final flush in renderSkeleton.
        if (vertexCount + numFloats < maxVertices && indexCount + numIndices < maxIndices) {
            appendVertices(vertices, indices, numFloats, numIndices)
            // the last slot flushes the batch
            if (slot == skeleton.slots[skeleton.slots.size - 1])
                flush(texture, this.vertices, this.indices, indexCount)
        } else {
            flush(texture, this.vertices, this.indices, indexCount)
            appendVertices(vertices, indices, numFloats, numIndices)
        }
    }

    private fun uploadVertices(vertices: FloatArray, indices: ShortArray) {
        // Always uploads maxVertices floats and maxIndices shorts from offset 0, which is the size
        // the mesh was built with in init.
        mesh?.updateData(0, maxVertices, vertices, maxIndices, indices)
    }

    fun renderSkeleton(skeleton: RenderResult) {
        var worldVerticesLength = 0
        var worldVertices: FloatArray? = null
        var triangles: ShortArray? = null
        var uvs: FloatArray? = null
        val skeletonColor = skeleton.color
        skeleton.slots.forEach { slot ->
            val vertexSize = if (clipper.isClipping()) 2 else VERTEX_SIZE
            // An inactive slot draws nothing but still calls clipEnd, so a clip that ends at this
            // slot is closed.
            if (!slot.bone.active) {
                clipper.clipEnd(slot)
                return@forEach
            }
            var slotTexture: Texture2? = null
            var color: Color? = null
            when (val attachment = slot.attachment) {
                is RegionAttachment -> {
                    slotTexture = attachment.getRegion().getTexture()
                    // VERTEX_SIZE shl 2 is 32 floats, enough for four corners at stride 8. The
                    // used length is 32 unclipped or 8 when clipping.
                    worldVertices = FloatArray(VERTEX_SIZE shl 2)
                    attachment.computeWorldVertices(slot.getBone(), worldVertices, 0, vertexSize)
                    uvs = attachment.getUVs()
                    color = attachment.getColor()
                    triangles = quadIndices
                    worldVerticesLength = vertexSize shl 2
                }
                is MeshAttachment -> {
                    // The attachment's world length counts x and y separately, so shr 1 gives the
                    // vertex count. For example, 10 becomes 5 vertices and then 40 floats at
                    // stride 8, or 10 while clipping.
                    worldVerticesLength = (attachment.getWorldVerticesLength() shr 1) * vertexSize
                    worldVertices = FloatArray((attachment.getWorldVerticesLength() shr 1) * vertexSize)
                    attachment.computeWorldVertices(
                        slot,
                        0,
                        attachment.getWorldVerticesLength(),
                        worldVertices,
                        0,
                        vertexSize
                    )
                    slotTexture = attachment.getRegion().getTexture()
                    uvs = attachment.getUVs()
                    color = attachment.getColor()
                    triangles = attachment.getTriangles()
                }
                is ClippingAttachment -> {
                    // A clipping attachment opens a clip for the following slots and draws nothing
                    // itself.
                    clipper.clipStart(slot, attachment)
                    return@forEach
                }
                else -> {
                }
            }
            // Only region and mesh attachments set a texture. Any other slot skips drawing and
            // goes straight to clipEnd.
            slotTexture?.let { texture_ ->
                val slotColor = slot.color
                // The three alphas are multiplied, and r, g, b are multiplied by that alpha as
                // well. For example, all colors white with a slot alpha of 0.5 give a tint of
                // (0.5, 0.5, 0.5, 0.5).
                val alpha =
                    skeletonColor.a * slotColor.a * (color?.a ?: 0F)
                val tint = Color(
                    skeletonColor.r * slotColor.r * (color?.r ?: 0F) * alpha,
                    skeletonColor.g * slotColor.g * (color?.g ?: 0F) * alpha,
                    skeletonColor.b * slotColor.b * (color?.b ?: 0F) * alpha,
                    alpha
                )
                // A slot with another texture first draws the slots queued with the previous one.
                if (texture != texture_ && indexCount != 0) {
                    flush(texture, this.vertices, this.indices, indexCount)
                }
                // Remembered so later flushes, including the one after the loop, bind the texture
                // of the queued batch.
                texture = texture_
                if (clipper.isClipping()) {
                    clipper.clipTriangles(
                        worldVertices,
                        worldVerticesLength,
                        triangles,
                        triangles?.size ?: 0,
                        uvs,
                        tint,
                        0F,
                        false
                    )
                    // appendSlot copies only the first size entries of each items array.
                    val clippedVertices = clipper.clippedVertices.items
                    val clippedTriangles = clipper.clippedTriangles.items
                    appendSlot(
                        slot,
                        clippedVertices,
                        clippedTriangles,
                        clipper.clippedVertices.size,
                        clipper.clippedTriangles.size,
                        skeleton
                    )
                } else {
                    // i starts at 2 to skip x and y. Color goes to offsets 2–5 and uv to 6–7 of
                    // each vertex, with u stepping one pair per vertex. For the second vertex,
                    // color lands at 10–13 and uvs[2], uvs[3] at 14–15.
                    var i = 2
                    var u = 0
                    while (i < worldVerticesLength) {
                        worldVertices?.let {
                            it[i] = tint.r
                            it[i + 1] = tint.g
                            it[i + 2] = tint.b
                            it[i + 3] = tint.a
                            uvs?.let { uvs ->
                                it[i + 4] = uvs[u]
                                it[i + 5] = uvs[u + 1]
                            }
                        }
                        i += VERTEX_SIZE
                        u += 2
                    }
                    // The whole array is appended, since unclipped its size equals
                    // worldVerticesLength.
                    worldVertices?.let { vertices ->
                        triangles?.let { triangles ->
                            appendSlot(
                                slot,
                                vertices,
                                triangles,
                                vertices.size,
                                triangles.size,
                                skeleton
                            )
                        }
                    }
                }
            }
            // Lets the clipper close a clip whose end slot is this one.
            clipper.clipEnd(slot)
        }
        // Ends any clip still open after the last slot.
        clipper.endClipping()

        // Draws anything still queued, for example slots appended after an overflow flush.
        if (indexCount != 0) {
            flush(texture, vertices, indices, indexCount)
        }
    }

    /**
     * Binds the attributes to the shader.
     */
    fun bindAttributes(positionLoc: Int, texCoordLoc: Int, colorLoc: Int) {
        // A location of -1 is skipped. Sizes and offsets 2 at 0, 4 at 2 and 2 at 6, with stride
        // VERTEX_SIZE, match the layout renderSkeleton writes.
        if (positionLoc != -1) {
            mesh?.setVertexAttribute(positionLoc, 2, 0, VERTEX_SIZE)
        }
        if (colorLoc != -1) {
            mesh?.setVertexAttribute(colorLoc, 4, 2, VERTEX_SIZE)
        }
        if (texCoordLoc != -1) {
            mesh?.setVertexAttribute(texCoordLoc, 2, 6, VERTEX_SIZE)
        }
    }

    /**
     * Only the mesh is freed. Textures come from the attachments and are not disposed here.
     */
    override fun dispose() {
        mesh?.dispose()
    }

    /**
     * Builds the mesh at full capacity with zeroed data, so every later full-size upload fits it.
     */
    init {
        createMesh(FloatArray(MAX_VERTICES), ShortArray(MAX_INDICES))
    }
}
