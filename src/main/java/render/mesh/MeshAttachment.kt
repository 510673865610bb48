package render.mesh

import app.element.TextureAtlas
import graphics.Color

/**
 * An atlas region drawn as triangles whose vertices follow one bone or several weighted bones
 * (see MeshRenderer). [regionUVs] are 0..1 within the region.
 */
class MeshAttachment(
    name: String,
    private val region: TextureAtlas.AtlasRegion,
    regionUVs: FloatArray,
    private val triangles: ShortArray,
    private val color: Color
) : MeshRenderer(name) {
    private val uvs = FloatArray(regionUVs.size)

    init {
        val u = region.left
        val v = region.top
        val width = region.right - region.left
        val height = region.bottom - region.top
        for (i in regionUVs.indices step 2) {
            if (region.rotated) {
                // Packed a quarter turn clockwise: the image's x runs down the page, its y to the left.
                uvs[i] = u + (1 - regionUVs[i + 1]) * width
                uvs[i + 1] = v + regionUVs[i] * height
            } else {
                uvs[i] = u + regionUVs[i] * width
                uvs[i + 1] = v + regionUVs[i + 1] * height
            }
        }
    }

    fun getRegion(): TextureAtlas.AtlasRegion = region

    fun getUVs(): FloatArray = uvs

    fun getColor(): Color = color

    fun getTriangles(): ShortArray = triangles

    /** Two floats (x, y) per vertex. */
    fun getWorldVerticesLength(): Int = vertexCount

    fun computeWorldVertices(
        slot: app.mesh.WidgetInput, start: Int, count: Int, worldVertices: FloatArray?, offset: Int, stride: Int
    ) {
        worldVertices ?: return
        transformVertices(slot, start, count, worldVertices, offset, stride)
    }
}
