/*
 * Describes one animated parameter by name, default value, interpolator, duration, delay and
 * interpolation label, with equality and hash built over all six.
 */
package animation2

import android.animation.TimeInterpolator

class AnimationParam<T>(
    val name: String, val defaultValue: T, var interpolator: TimeInterpolator,
    private val duration: Long = 0L, private val delay: Long = 0L, private val ipol: String = "bezier"
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AnimationParam<*>) return false
        if (name != other.name) return false
        // A FloatArray default compares by reference here, so two separate arrays with equal
        // contents make the params unequal.
        if (defaultValue != other.defaultValue) return false
        if (interpolator != other.interpolator) return false
        if (duration != other.duration) return false
        if (delay != other.delay) return false
        if (ipol != other.ipol) return false

        return true
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + defaultValue.hashCode()
        // interpolator is mutable yet hashed, so changing it after the param is used as a hash key
        // alters its hash.
        result = 31 * result + interpolator.hashCode()
        result = 31 * result + duration.hashCode()
        result = 31 * result + delay.hashCode()
        result = 31 * result + ipol.hashCode()
        return result
    }

    override fun toString(): String {
        return "Param(name=$name, defaultValue=$defaultValue, interpolator=$interpolator, duration=$duration, delay=$delay, ipol=$ipol)"
    }
}
