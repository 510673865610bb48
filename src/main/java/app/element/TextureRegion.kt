/*
 * Maps a pixel rectangle of a texture to normalized left, top, right and bottom texture
 * coordinates. setRegion divides the pixel edges by the texture size and passes them to setUv,
 * which derives a pixel size and stores the coordinates. setRegion then overwrites that size with
 * the absolute pixel values. Both methods are open, so subclasses can change how coordinates are
 * kept.
 */
package app.element

import render2.Region
import render.Texture2
import kotlin.math.roundToInt

/** A region of a texture. The coordinates are relative to the origin of the texture.
 *
 */
open class TextureRegion(@JvmField val texture: Texture2, x: Int, y: Int, width: Int, height: Int):
    Region() {

    var left = 0f
        private set
    var top = 0f
        private set
    var right = 0f
        private set
    var bottom = 0f
        private set
    private var regionWidth = 0
    private var regionHeight = 0

    init {
        setRegion(x, y, width, height)
    }

    fun getTexture(): Texture2 = texture

    open fun setUv(u: Float, v: Float, u2: Float, v2: Float) {
        val texWidth = texture.getWidth()
        val texHeight = texture.getHeight()
        // The pixel size is derived from the UV span: a span of 0.25 on a 64-pixel texture gives
        // 16.
        regionWidth = (Math.abs(u2 - u) * texWidth).roundToInt()
        regionHeight = (Math.abs(v2 - v) * texHeight).roundToInt()

        // For a 1x1 region, move the UVs a quarter texel inward.
        var u = u
        var v = v
        var u2 = u2
        var v2 = v2
        // The quarter-texel inset keeps sampling inside the single texel. On a 64-wide texture, u
        // grows and u2 shrinks by 0.25/64.
        if (regionWidth==1 && regionHeight==1) {
            val adjustX = 0.25f / texWidth
            u += adjustX
            u2 -= adjustX
            val adjustY = 0.25f / texHeight
            v += adjustY
            v2 -= adjustY
        }
        left = u
        top = v
        right = u2
        bottom = v2
    }

    open fun setRegion(x: Int, y: Int, width: Int, height: Int) {
        // For example, x 16 and width 32 on a 64-wide texture give left 0.25 and right 0.75.
        val invTexWidth: Float = 1f / texture.getWidth()
        val invTexHeight: Float = 1f / texture.getHeight()
        setUv(x * invTexWidth, y * invTexHeight, (x + width) * invTexWidth, (y + height) * invTexHeight)
        regionWidth = Math.abs(width)
        regionHeight = Math.abs(height)
    }
}
