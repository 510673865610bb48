package app.animation

/** A target whose scale a Vector3Animator drives. */
interface Vector3Target {
    fun setScale(x: Float, y: Float, z: Float)
}

fun Vector3Target.setXYZ(x: Float, y: Float, z: Float) = setScale(x, y, z)
