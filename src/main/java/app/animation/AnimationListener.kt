package app.animation

/**
 * Receives the events of a BaseAnimator that it was added to as a target. Every event has an empty
 * default, so a target overrides only what it needs.
 */
interface AnimationListener {
    fun attachAnimator(animator: BaseAnimator) {}

    fun onAnimationStart(animator: BaseAnimator) {}

    fun onAnimationEnd(animator: BaseAnimator) {}

    /** The animator reports a repeat with its current direction. */
    fun onAnimationRepeat(animator: BaseAnimator) = onAnimationRepeat(animator, animator.reversed)

    fun onAnimationRepeat(animator: BaseAnimator, reversed: Boolean) {}

    fun onAnimationPause(animator: BaseAnimator) {}

    fun onAnimationPause(animator: BaseAnimator, isVisible: Boolean) {}

    fun onAnimationResume(animator: BaseAnimator) {}

    fun onAnimationCancel(animator: BaseAnimator) {}

    fun onAnimationUpdate(animator: BaseAnimator) {}

    /** A finish was requested; the animator stops without applying the end value. */
    fun onAnimationFinishing(animator: BaseAnimator) {}
}
