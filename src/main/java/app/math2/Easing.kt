package app.math2

/**
 * Easing curves: each maps a progress t in 0..1 to a value between start and end.
 */
object Easing {
    object Linear {
        fun interpolate(start: Float, end: Float, t: Float): Float = start + (end - start) * t
    }

    fun lerp(start: Float, end: Float, t: Float): Float = Linear.interpolate(start, end, t)

    fun clamp(value: Float, min: Float, max: Float): Float = value.coerceIn(min, max)

    fun clamp(value: Int, from: Int, till: Int): Int = value.coerceIn(from, till)
}
