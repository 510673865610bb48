package app.math2

object Easing {
    /**
     * The value a fraction t of the way from start to end.
     */
    @JvmStatic
    fun lerp(t: Float, start: Float, end: Float): Float = start + (end - start) * t
}
