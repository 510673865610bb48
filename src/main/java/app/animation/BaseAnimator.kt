/*
 * Holds the timing, state and target list that the animators share, and leaves the state changes
 * and per-frame update to subclasses through isActive, pause, resume and update. Targets are added
 * under a lock on the target list, and each added target is handed this animator through
 * attachAnimator.
 */
package app.animation

import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator

abstract class BaseAnimator {

    val targets: ArrayList<AnimationListener> by lazy { ArrayList<AnimationListener>() }

    var startDelay: Long = 0

    var duration: Long = 0

    val cycleDuration: Long = 0

    val repeatable: Boolean = false

    var reversed: Boolean = false

    // Set when the state changed and update() has yet to handle it
    var running: Boolean = false

    var startTime: Long = 0

    var endTime: Long = 0

    var currentTime: Long = 0

    var elapsedTime: Long = 0

    var repeatOffset: Long = 0

    val repeatCount: Int = 0

    // 0 = starting, 1 = running, 2 = paused, 3 = finished
    var state: Int = 3

    var interpolator: Interpolator = LinearInterpolator()

    private var name: String = ""

    fun setDuration(duration: Int) {
        this.duration = duration.toLong()
    }

    fun setStartDelay(delay: Int) {
        startDelay = delay.toLong()
    }

    companion object {}

    abstract fun isActive(): Boolean

    abstract fun pause()

    abstract fun resume()

    abstract fun update(time: Long)

    open fun addTarget(target: AnimationListener) {
        synchronized(targets) {
            targets.add(target);
            target.attachAnimator(this)
        }
    }

    fun addTargetLocked(target: AnimationListener) {
        synchronized(targets) {
            targets.add(target);
            target.attachAnimator(this)
        }
    }

    /**
     * While starting or running, this gives the time left until endTime, never below zero: with
     * endTime 1300, time 1100 gives 200 and time 1400 gives 0. Paused or finished gives
     * Long.MAX_VALUE.
     */
    fun getRemainingDelay(time: Long): Long {
        return if (state < 2) Math.max(0L, endTime - time) else Long.MAX_VALUE
    }

    fun clearTargets() {
        synchronized(targets) {
            targets.clear()
        }
    }

}
