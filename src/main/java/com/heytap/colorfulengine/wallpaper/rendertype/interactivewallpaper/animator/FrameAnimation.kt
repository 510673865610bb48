/*
 * Turns timestamps into a progress from 0 to 1 and passes it to subclasses through onFrameUpdate,
 * flipped when started with reverse. start or reverse resets the clock. Each updateTime then
 * measures time past the delay, minus paused time, applies the interpolator and reports repeats
 * and stops to targets. pause and resume shift the clock by the paused span.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.animator

import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.Expression

import math.MathUtil

/**
 *  @description : 属性帧动画的基类
 *
 */

abstract class FrameAnimation : BaseAnimation() {

    abstract fun onFrameUpdate(progress : Float)

    abstract fun resetFrameOffset()

    abstract fun setStartFrame(parameters : Array<out Expression>)

    abstract fun setEndFrame(parameters: Array<out Expression>)

    private fun startInner(currentTime : Long) {
        animationState = STARTED
        startTime = currentTime
        this.currentTime = currentTime
        runningTime = currentTime + delay
        pauseDuration = 0L
        targets.forEach {
            it.onAnimationStart()
        }
    }

    private fun updateAnimator(progress : Float) = onFrameUpdate(if (reverse) 1.0f - progress else progress)

    override fun needUpdate() = animationState < PAUSE

    override fun start(currentTime: Long) {
        reverse = false
        startInner(currentTime)
    }

    override fun reverse(currentTime: Long) {
        reverse = true
        startInner(currentTime)
    }

    override fun stop(currentTime: Long) {
        animationState = STOPPED
        targets.forEach {
            it.onAnimationStop()
        }
    }

    /**
     * Records whether the first frame had not yet run at pause time. resume can then return to
     * STARTED, so the frame offsets are still sampled.
     */
    private var startedBeforePause = false

    override fun pause(currentTime: Long) {
        if (animationState != PAUSE) startedBeforePause = animationState == STARTED
        animationState = PAUSE
        this.currentTime = currentTime
        targets.forEach {
            it.onAnimationPause()
        }
    }

    override fun resume(currentTime: Long) {
        if (animationState == PAUSE) {
            animationState = if (startedBeforePause) STARTED else RUNNING
            // The gap since the stored time is added, so updateTime leaves it out of
            // runningDuration.
            pauseDuration += (currentTime - this.currentTime)
        }
        targets.forEach {
            it.onAnimationResume()
        }
    }

    override fun updateTime(currentTime : Long) {
        this.currentTime = currentTime
        if (animationState >= PAUSE) return

        runningDuration = currentTime - runningTime - pauseDuration
        // When loop is set, the pass restarts once interval has elapsed. Between duration and
        // interval, the last frame is held at progress 1.
        if (loop && runningDuration >= interval) {
            runningTime += interval + pauseDuration
            runningDuration = currentTime - runningTime
            pauseDuration = 0
            animationState = STARTED
            targets.forEach {
                it.onAnimationRepeat()
            }
        }
        // Example: delay 200, duration 500, started at 1000. At 1200 the offsets are sampled and
        // progress is 0. At 1450 progress is 0.5 before interpolation. From 1700 it is 1, and a
        // non-looping animation stops.
        if (runningDuration in 0 until duration) {
            if (animationState == STARTED) {
                animationState = RUNNING
                resetFrameOffset()
                updateAnimator(0f)
            } else {
                updateAnimator(interpolator.getInterpolation(
                    MathUtil.clamp(runningDuration.toFloat() / duration, 0f, 1f)
                ))
            }
        } else if (runningDuration >= duration) {
            updateAnimator(1f)
            if (!loop) stop(currentTime)
        }

    }
}
