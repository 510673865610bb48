/*
 * Mutable 2D float vector whose operations change the receiver in place and return it, so calls
 * chain; e.g. Vec2(3f, 4f).normalize() gives (0.6, 0.8).
 */
package app.math2

import kotlin.math.sqrt

class Vec2(@JvmField var x: Float, @JvmField var y: Float) {
    companion object {
        private val ZERO = Vec2(0f, 0f)

        /**
         * Returns the same shared instance on every call.
         */
        fun zero(): Vec2 {
            return ZERO
        }

        private val UNIT_X = Vec2(1f, 0f)
        private val UNIT_Y = Vec2(0f, 1f)
    }

    fun setXY(x: Float, y: Float): Vec2 {
        this.x = x
        this.y = y
        return this
    }

    fun scale(k: Float): Vec2 {
        x *= k
        y *= k
        return this
    }

    fun add(x: Float, y: Float): Vec2 {
        this.x += x
        this.y += y
        return this
    }

    fun subtract(v: Vec2): Vec2 {
        x -= v.x
        y -= v.y
        return this
    }

    fun lengthSquared(): Float {
        return x * x + y * y
    }

    fun length(): Float {
        // Squares are summed in double before the root; (3, 4) gives 5.
        return sqrt(x * x + y * y.toDouble()).toFloat()
    }

    /**
     * t = 0 keeps this vector and t = 1 gives target; (0, 0) toward (4, 8) with t = 0.25 gives (1,
     * 2).
     */
    fun lerp(target: Vec2, t: Float): Vec2 {
        val a = 1 - t
        val b = t
        x = a * x + b * target.x
        y = a * y + b * target.y
        return this
    }

    fun normalize(): Vec2 {
        val len = this.length()
        // A zero-length vector is left unchanged instead of being divided by zero.
        if (len != 0f) {
            x /= len
            y /= len
        }
        return this
    }

    fun set(v: Vec2): Vec2 {
        this.x = v.x
        this.y = v.y
        return this
    }
}
