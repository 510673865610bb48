package app.animation

/** A target whose position a Vector3ValueAnimator drives. */
interface Vector3ValueTarget {
    fun setTranslation(x: Float, y: Float, z: Float)
}
