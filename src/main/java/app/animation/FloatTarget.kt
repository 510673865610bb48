package app.animation

/** A target whose one float value a FloatAnimator drives. */
interface FloatTarget {
    fun setFloatValue(value: Float)

    fun setValue(value: Float) = setFloatValue(value)
}
