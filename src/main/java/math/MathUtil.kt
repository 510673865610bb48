/*
 * Clamps a Float or an Int into min..max; below min gives min, above max gives max.
 */
package math

object MathUtil {
    /** [value] limited to [min]..[max]. */
    @JvmStatic
    fun clamp(value: Float, min: Float, max: Float): Float {
        return if (value < min) min else if (value > max) max else value
    }

    @JvmStatic
    fun clamp(value: Int, min: Int, max: Int): Int {
        return if (value < min) min else if (value > max) max else value
    }
}
