/*
 * Animates an expand/collapse progress between 0, collapsed, and 1, expanded, and reports each
 * step to a single listener. setExpanded starts a run from the current progress toward the target.
 * The listener installed by addListener maps the animator's value onto that range and stores the
 * new progress.
 */
package app.livewallpaper.render

import animation.ValuePropertyAnimator
import interpolator.Interpolator2

class ExpandAnimator {

    interface Listener {
        fun onAnimationStart(toExpand: Boolean)
        fun onProgressChanged(progress: Float, isExpanded: Boolean)
        fun onExpandChanged(isExpanded: Boolean)
    }

    private val animator = ValuePropertyAnimator().apply {
        setDuration(700L)
        setInterpolator(INTERPOLATOR)
    }

    private var expanded = true
    private var progress = 1f
    private var startProgress = 1f
    private var progressDelta = 0f

    val isRunning: Boolean
        get() = animator.isPlaying()

    /**
     * Starts from wherever progress is, so reversing mid-run continues smoothly. At progress 0.4,
     * collapsing sets delta to -0.4, and an animator value of 0.5 gives 0.2. Expanding lasts 700
     * ms and collapsing 300 ms.
     */
    fun setExpanded(toExpand: Boolean) {
        if (expanded == toExpand) return
        animator.cancel()
        animator.setDuration(if (toExpand) 700L else 300L)

        val startValue = progress
        startProgress = startValue
        progressDelta = if (toExpand) 1f - startValue else -startValue
        animator.play()
        expanded = toExpand
    }

    /**
     * Replaces any previous listener. Progress is stored only in this callback, so it tracks runs
     * only after this method has been called.
     */
    fun addListener(listener: Listener) {
        animator.setListener(object : ValuePropertyAnimator.AnimatorListener {
            override fun onAnimationStart() {
                listener.onAnimationStart(expanded)
            }

            override fun onAnimationEnd() {
                listener.onExpandChanged(expanded)
            }

            override fun onAnimationUpdate(value: Float) {
                val newProgress = startProgress + progressDelta * value
                listener.onProgressChanged(newProgress, expanded)
                progress = newProgress
            }
        })
    }

    fun update() {
        animator.update()
    }

    fun cancel() {
        animator.cancel()
    }

    companion object {
        private val INTERPOLATOR = Interpolator2()
    }
}
