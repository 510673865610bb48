package animation

import android.animation.TimeInterpolator
import android.os.SystemClock
import android.view.animation.LinearInterpolator
import app.common.LogUtils

/**
 * animator with a custom progress value multiple.
 */
class ValuePropertyAnimator {

    /**
     * progress value of the animation.
     */
    private var progress = .0f

    /**
     * animation duration in ms.
     */
    private var duration = 1000L

    /**
     * interpolator to set a controller which can change the process
     * of progress value("linear" by default)
     *
     */
    private var interpolator: TimeInterpolator = LinearInterpolator()

    /**
     * listener to listen on the animation actions and then to deal with.
     */
    private var listener: AnimatorListener? = null

    /**
     * whether animation is playing or not.
     */
    private var playing = false

    /**
     * animation start time
     */
    private var startTime: Long = 0L


    /**
     * Only a playing animation reports onAnimationCancel, so repeated calls fire it once. Progress
     * is kept, and a later play() restarts the clock from zero.
     */
    fun cancel() {
        LogUtils.debug(TAG, "cancelAnim isPlaying:$playing")
        if (playing) {
            playing = false
            listener?.onAnimationCancel()
        }
    }

    fun isPlaying(): Boolean = playing

    /**
     * Does nothing while already playing, so a second call does not restart the clock.
     * elapsedRealtime keeps running when the wall clock is changed.
     */
    fun play() {
        LogUtils.debug(TAG, "playAnim isPlaying:$playing")
        if (!playing) {
            startTime = SystemClock.elapsedRealtime()
            playing = true
            listener?.onAnimationStart()
        }
    }

    fun setDuration(duration: Long) {
        this.duration = duration
    }

    fun setInterpolator(interpolator: TimeInterpolator) {
        this.interpolator = interpolator
    }

    fun setListener(listener: AnimatorListener) {
        this.listener = listener
    }

    /**
     * Nothing here schedules frames, so the caller must call this every frame for progress to
     * advance.
     */
    fun update() {
        if (!playing) {
            return
        }
        // calculate progress
        val current = SystemClock.elapsedRealtime()
        // The fraction is elapsed time over duration, clamped to 0..1. For example, 250 ms into a
        // 1000 ms run gives 0.25.
        val fraction = ((current - startTime).toFloat() / duration).coerceIn(0f, 1f)
        // The last update reports exactly 1f rather than the interpolator output. playing is
        // cleared before the callbacks, so onAnimationEnd may call play() again.
        if (fraction >= 1) {
            progress = 1f
            playing = false
            listener?.onAnimationUpdate(progress)
            listener?.onAnimationEnd()
        } else {
            progress = interpolator.getInterpolation(fraction)
            listener?.onAnimationUpdate(progress)
        }
    }

    interface AnimatorListener {
        /**
         * on animation start
         *
         */
        fun onAnimationStart() {}

        /**
         * on animation end
         *
         */
        fun onAnimationEnd() {}

        /**
         * on animation cancelled
         *
         */
        fun onAnimationCancel() {}

        /**
         * on animation altered
         *
         * @param progress  animation progress
         */
        fun onAnimationUpdate(progress: Float) {}
    }

    companion object {
        private const val TAG = "ValuePropertyAnimator"
    }
}
