package app.animation

/** A target whose scale a Vector3Animator drives. */
interface Vector3Target {
    fun setScale(x: Float, y: Float, z: Float)
}
