package graphics

/** An RGBA colour with channels from 0 to 1. */
class Color(var r: Float = 1f, var g: Float = 1f, var b: Float = 1f, var a: Float = 1f) {
    fun set(other: Color): Color {
        r = other.r
        g = other.g
        b = other.b
        a = other.a
        return this
    }

    companion object {
        /** Parses "rrggbb" or "rrggbbaa" hex, as skeleton files write colours. */
        fun valueOf(hex: String): Color {
            fun channel(i: Int) = if (hex.length >= i + 2) hex.substring(i, i + 2).toInt(16) / 255f else 1f
            return Color(channel(0), channel(2), channel(4), channel(6))
        }
    }
}
