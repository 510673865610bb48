/*
 * Drives one float from a start value to an end value, writing start + delta × fraction to every
 * FloatTarget and skipping other targets.
 */
package app.animation

class FloatAnimator : InterpolatedAnimator() {

    private var startValue: Float = 0f

    private var endValue: Float = 0f

    private var delta: Float = 0f

    companion object {}

    override fun applyValue(fraction: Float) {
        for (target in targets) {
            if (target is FloatTarget) {
                target.setValue(startValue + delta * fraction)
            }
        }
    }

    override fun computeDelta() {
        delta = endValue - startValue
    }

    /**
     * Only the first argument is kept, and an empty call throws.
     */
    fun setEndValues(vararg values: Float) {
        endValue = values[0]
    }

    fun setStartValues(vararg values: Float) {
        startValue = values[0]
    }
}
