/*
 * Animates three floats together, writing start + delta × fraction for each axis as a translation
 * to every Vector3ValueTarget and skipping other targets. The deltas are fixed when computeDelta
 * runs at the first in-range frame.
 */
package app.animation

class Vector3ValueAnimator : InterpolatedAnimator() {

    private var startX: Float = 0f

    private var startY: Float = 0f

    private var startZ: Float = 0f

    private var endX: Float = 0f

    private var endY: Float = 0f

    private var endZ: Float = 0f

    private var deltaX: Float = 0f

    private var deltaY: Float = 0f

    private var deltaZ: Float = 0f

    companion object {}

    override fun applyValue(fraction: Float) {
        for (target in targets) {
            if (target is Vector3ValueTarget) {
                target.setTranslation(
                    startX + deltaX * fraction,
                    startY + deltaY * fraction,
                    startZ + deltaZ * fraction
                )
            }
        }
    }

    override fun computeDelta() {
        deltaX = endX - startX
        deltaY = endY - startY
        deltaZ = endZ - startZ
    }

    fun setEndValues(vararg values: Float) {
        endX = values[0]
        endY = values[1]
        endZ = values[2]
    }

    fun setStartValues(vararg values: Float) {
        startX = values[0]
        startY = values[1]
        startZ = values[2]
    }

}
