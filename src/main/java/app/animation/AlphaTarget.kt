package app.animation

/** A target whose alpha an animator drives. */
interface AlphaTarget {
    fun applyAlpha(alpha: Float)
}
