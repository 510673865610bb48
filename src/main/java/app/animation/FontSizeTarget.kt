package app.animation

/** A target whose font size an animator drives. */
interface FontSizeTarget {
    fun applyFontSize(size: Int)
}
