package app.mesh

import kotlin.math.cos
import kotlin.math.sin

/**
 * A bone of a posed skeleton: its local pose (set from [data], then changed by animations) and
 * the world transform that update() derives from it and its parent. World = (a b; c d) * local + (tx, ty).
 */
class AffineTransform(val data: SkeletonData.BoneData, val parent: AffineTransform?) {
    var x = 0f
    var y = 0f
    var rotation = 0f
    var scaleX = 1f
    var scaleY = 1f
    var shearX = 0f
    var shearY = 0f

    var a = 1f
    var b = 0f
    var c = 0f
    var d = 1f
    var tx = 0f
    var ty = 0f

    /** Every bone takes part in the pose; no skin constrains them. */
    var active = true

    init {
        setToSetupPose()
    }

    fun setToSetupPose() {
        x = data.x
        y = data.y
        rotation = data.rotation
        scaleX = data.scaleX
        scaleY = data.scaleY
        shearX = data.shearX
        shearY = data.shearY
    }

    /** Needs the parent's world transform first; the root takes the skeleton's place and scale. */
    fun updateWorldTransform(skeleton: RenderResult) {
        val rx = Math.toRadians((rotation + shearX).toDouble())
        val ry = Math.toRadians((rotation + 90 + shearY).toDouble())
        val la = cos(rx).toFloat() * scaleX
        val lb = cos(ry).toFloat() * scaleY
        val lc = sin(rx).toFloat() * scaleX
        val ld = sin(ry).toFloat() * scaleY
        val p = parent
        if (p == null) {
            a = la * skeleton.scaleX
            b = lb * skeleton.scaleX
            c = lc * skeleton.scaleY
            d = ld * skeleton.scaleY
            tx = x * skeleton.scaleX + skeleton.x
            ty = y * skeleton.scaleY + skeleton.y
        } else {
            tx = p.a * x + p.b * y + p.tx
            ty = p.c * x + p.d * y + p.ty
            a = p.a * la + p.b * lc
            b = p.a * lb + p.b * ld
            c = p.c * la + p.d * lc
            d = p.c * lb + p.d * ld
        }
    }
}
