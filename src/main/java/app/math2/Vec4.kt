/*
 * Mutable 4D float vector; add sums another vector component-wise into the receiver.
 */
package app.math2

class Vec4(
    var x: Float = 0f,
    var y: Float = 0f,
    var z: Float = 0f,
    var w: Float = 0f
) {
    fun add(vector: Vec4) {
        x += vector.x
        y += vector.y
        z += vector.z
        w += vector.w
    }
}
