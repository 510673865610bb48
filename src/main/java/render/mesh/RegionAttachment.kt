package render.mesh

import app.element.TextureAtlas
import app.mesh.AffineTransform
import graphics.Color
import kotlin.math.cos
import kotlin.math.sin

/**
 * An atlas region drawn as a quad placed in its bone's space by x, y, rotation, scale and size.
 * Corners go bottom-left, top-left, top-right, bottom-right.
 */
class RegionAttachment(
    name: String,
    private val region: TextureAtlas.AtlasRegion,
    x: Float, y: Float, rotation: Float, scaleX: Float, scaleY: Float, width: Float, height: Float,
    private val color: Color
) : MeshBase(name) {
    private val offset = FloatArray(8)
    private val uvs = FloatArray(8)

    init {
        // The packed image may be trimmed: offsets place it inside the original size.
        // AtlasRegion keeps the original size turned with the packed region; undo that.
        val originalWidth = if (region.rotated) region.originalHeight else region.originalWidth
        val originalHeight = if (region.rotated) region.originalWidth else region.originalHeight
        val regionScaleX = width / originalWidth * scaleX
        val regionScaleY = height / originalHeight * scaleY
        val localX = -width / 2 * scaleX + region.offsetX * regionScaleX
        val localY = -height / 2 * scaleY + region.offsetY * regionScaleY
        val packedWidth = if (region.rotated) region.height else region.width
        val packedHeight = if (region.rotated) region.width else region.height
        val localX2 = localX + packedWidth * regionScaleX
        val localY2 = localY + packedHeight * regionScaleY
        val radians = Math.toRadians(rotation.toDouble())
        val cos = cos(radians).toFloat()
        val sin = sin(radians).toFloat()
        val corners = floatArrayOf(localX, localY, localX, localY2, localX2, localY2, localX2, localY)
        for (i in 0 until 8 step 2) {
            offset[i] = corners[i] * cos - corners[i + 1] * sin + x
            offset[i + 1] = corners[i] * sin + corners[i + 1] * cos + y
        }
        val u = region.left
        val v = region.top
        val u2 = region.right
        val v2 = region.bottom
        // A region packed turned a quarter clockwise has its top-left corner at the packed top-right.
        val corner = if (region.rotated) floatArrayOf(u, v, u2, v, u2, v2, u, v2)
        else floatArrayOf(u, v2, u, v, u2, v, u2, v2)
        corner.copyInto(uvs)
    }

    fun getRegion(): TextureAtlas.AtlasRegion = region

    fun getUVs(): FloatArray = uvs

    fun getColor(): Color = color

    /** Writes the four corners in world space, one every [stride] floats from [offset]. */
    fun computeWorldVertices(bone: AffineTransform, worldVertices: FloatArray?, offset: Int, stride: Int) {
        worldVertices ?: return
        var o = offset
        for (i in 0 until 8 step 2) {
            val x = this.offset[i]
            val y = this.offset[i + 1]
            worldVertices[o] = x * bone.a + y * bone.b + bone.tx
            worldVertices[o + 1] = x * bone.c + y * bone.d + bone.ty
            o += stride
        }
    }
}
