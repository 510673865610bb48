package feedback

import android.view.MotionEvent
import android.view.View

/** Shrinks a view while it is pressed and springs it back on release. */
class TouchFeedbackHelper(private val view: View) {
    private var scale = 0.9f
    private var pressDuration = 300L
    private var releaseDuration = 300L
    private var delay = 0L
    private var pressed = false

    fun setScale(value: Float) { scale = value }

    fun setPressDuration(value: Long) { pressDuration = value }

    fun setReleaseDuration(value: Long) { releaseDuration = value }

    /** How long a press must last before the view shrinks. */
    fun setDelay(value: Long) { delay = value }

    fun onTouchDown(event: MotionEvent) {
        pressed = true
        view.animate().cancel()
        view.animate().scaleX(scale).scaleY(scale).setStartDelay(delay).setDuration(pressDuration).start()
    }

    /** A finger that leaves the view releases it. */
    fun onTouchMove(event: MotionEvent) {
        if (pressed && (event.x < 0 || event.y < 0 || event.x > view.width || event.y > view.height)) onTouchUp()
    }

    fun onTouchUp() {
        pressed = false
        view.animate().cancel()
        view.animate().scaleX(1f).scaleY(1f).setStartDelay(0).setDuration(releaseDuration).start()
    }
}
