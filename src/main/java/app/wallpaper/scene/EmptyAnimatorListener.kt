/*
 * Gives the six AnimationListener callbacks here empty bodies, so a subclass of this open class
 * overrides only the events it needs.
 */
package app.wallpaper.scene

import app.animation.AnimationListener
import app.animation.BaseAnimator

open class EmptyAnimatorListener : AnimationListener {
    override fun onAnimationStart(animator: BaseAnimator) {}
    override fun onAnimationEnd(animator: BaseAnimator) {}
    override fun onAnimationPause(animator: BaseAnimator, isVisible: Boolean) {}
    override fun onAnimationResume(animator: BaseAnimator) {}
    override fun onAnimationRepeat(animator: BaseAnimator) {}
    override fun onAnimationCancel(animator: BaseAnimator) {}
}
