package app.mesh

import graphics.Color
import render.mesh.ClippingAttachment

/**
 * Clips the triangles of the slots between a clipping attachment and its end slot to the
 * attachment's polygon, which is taken as convex. Output vertices are x, y, r, g, b, a, u, v.
 */
class SkeletonClipper {
    class Floats {
        var items = FloatArray(0)
        var size = 0
    }

    class Shorts {
        var items = ShortArray(0)
        var size = 0
    }

    val clippedVertices = Floats()
    val clippedTriangles = Shorts()
    private var clip: ClippingAttachment? = null
    private var polygon = FloatArray(0)

    fun isClipping(): Boolean = clip != null

    fun clipStart(slot: WidgetInput, clip: ClippingAttachment) {
        if (this.clip != null) return
        this.clip = clip
        val length = clip.vertexCount
        polygon = FloatArray(length)
        clip.transformVertices(slot, 0, length, polygon, 0, 2)
        // Keep the polygon counter-clockwise, so inside is to the left of every edge.
        var area = 0f
        for (i in 0 until length step 2) {
            val j = (i + 2) % length
            area += polygon[i] * polygon[j + 1] - polygon[j] * polygon[i + 1]
        }
        if (area < 0f) {
            val reversed = FloatArray(length)
            for (i in 0 until length step 2) {
                reversed[i] = polygon[length - 2 - i]
                reversed[i + 1] = polygon[length - 1 - i]
            }
            polygon = reversed
        }
    }

    fun clipEnd(slot: WidgetInput) {
        if (clip != null && clip?.endSlot == slot.data.name) endClipping()
    }

    fun endClipping() {
        clip = null
        clippedVertices.items = FloatArray(0)
        clippedVertices.size = 0
        clippedTriangles.items = ShortArray(0)
        clippedTriangles.size = 0
    }

    /** [vertices] hold x, y pairs; each triangle's clipped polygon is cut back into a fan. */
    fun clipTriangles(
        vertices: FloatArray?, verticesLength: Int, triangles: ShortArray?, trianglesLength: Int,
        uvs: FloatArray?, tint: Color, dark: Float, twoColor: Boolean
    ) {
        val outVertices = ArrayList<Float>()
        val outTriangles = ArrayList<Short>()
        if (vertices != null && triangles != null && uvs != null) {
            for (t in 0 until trianglesLength step 3) {
                // Each point is x, y, u, v.
                var points = (0 until 3).map {
                    val i = triangles[t + it].toInt() shl 1
                    floatArrayOf(vertices[i], vertices[i + 1], uvs[i], uvs[i + 1])
                }
                for (e in polygon.indices step 2) {
                    if (points.isEmpty()) break
                    points = clipEdge(points, e)
                }
                if (points.size < 3) continue
                val first = outVertices.size / 8
                for (p in points) {
                    outVertices.addAll(listOf(p[0], p[1], tint.r, tint.g, tint.b, tint.a, p[2], p[3]))
                }
                for (k in 1 until points.size - 1) {
                    outTriangles.add(first.toShort())
                    outTriangles.add((first + k).toShort())
                    outTriangles.add((first + k + 1).toShort())
                }
            }
        }
        clippedVertices.items = outVertices.toFloatArray()
        clippedVertices.size = outVertices.size
        clippedTriangles.items = outTriangles.toShortArray()
        clippedTriangles.size = outTriangles.size
    }

    /** Keeps the part of [points] left of the polygon edge that starts at float [e]. */
    private fun clipEdge(points: List<FloatArray>, e: Int): List<FloatArray> {
        val x1 = polygon[e]
        val y1 = polygon[e + 1]
        val x2 = polygon[(e + 2) % polygon.size]
        val y2 = polygon[(e + 3) % polygon.size]
        fun side(p: FloatArray) = (x2 - x1) * (p[1] - y1) - (y2 - y1) * (p[0] - x1)
        val result = ArrayList<FloatArray>()
        for (i in points.indices) {
            val a = points[i]
            val b = points[(i + 1) % points.size]
            val sa = side(a)
            val sb = side(b)
            if (sa >= 0) result.add(a)
            if ((sa >= 0) != (sb >= 0)) {
                val t = sa / (sa - sb)
                result.add(FloatArray(4) { a[it] + (b[it] - a[it]) * t })
            }
        }
        return result
    }
}
