/*
 * Runs a time-based state machine in which start, pause, resume and finish only set state and
 * raise running. The next update(time) acts on that change, calls the matching listener callback,
 * and then maps elapsed time to a 0..1 fraction that it passes to applyValue. Subclasses supply
 * applyValue and computeDelta. update holds the target-list lock throughout, so listener callbacks
 * run while that lock is held.
 */
package app.animation

import app.math2.Easing

abstract class InterpolatedAnimator : BaseAnimator() {
    abstract fun applyValue(fraction: Float)

    abstract fun computeDelta()

    private fun prepareStart() {
        state = 0
        running = true
    }

    /**
     * With reversed set, a fraction of 0.25 is applied as 0.75.
     */
    private fun applyInterpolated(fraction: Float) {
        applyValue(if (reversed) 1.0f - fraction else fraction)
    }

    /**
     * Stays true for a paused or finished animator until update has handled the change.
     */
    override fun isActive(): Boolean {
        return state < 2 || running
    }

    /**
     * Only a running animator can pause; a call in any other state is ignored.
     */
    override fun pause() {
        if (state == 1) {
            state = 2
            running = true;
        }
    }

    open fun finish() {
        state = 3
        running = true;
    }

    override fun resume() {
        if (state == 2) {
            running = true
            state = 1
        }
    }

    open fun start() {
        reversed = false
        prepareStart()
    }

    override fun update(time: Long) {
        synchronized(targets) {
            if (running) {
                val oldState = state
                when (oldState) {
                    0 -> {
                        running = false
                        startTime = time
                        currentTime = startTime
                        endTime = startTime + startDelay
                        repeatOffset = 0L
                        for (target in targets) {
                            target.onAnimationStart(this);
                        }
                    }

                    1 -> {
                        if (running) {
                            running = false
                            // currentTime still holds the time of the pause frame, so the paused
                            // span is added to the offset and left out of elapsed time: pausing at
                            // 2000 and resuming at 2500 adds 500.
                            repeatOffset += time - currentTime
                            for (target in targets) {
                                target.onAnimationResume(this);
                            }
                        }
                    }

                    2 -> {
                        currentTime = time
                        for (target in targets) {
                            target.onAnimationPause(this);
                        }
                        running = false
                        // Returns before any value is applied; later frames return early until resume.
                        return
                    }

                    // Only finish() reaches this case, because it raises running. A natural end
                    // sets state 3 without raising running and calls onAnimationEnd instead.
                    3 -> {
                        for (target in targets) {
                            target.onAnimationFinishing(this);
                        }
                        running = false
                        return
                    }
                }
                running = false;
            }
            if (state >= 2) {
                return
            }
            currentTime = time
            // Until the start delay has passed this is negative, so no value is applied.
            elapsedTime = (time - endTime) - repeatOffset
            if (repeatable && elapsedTime >= cycleDuration + duration) {
                endTime += (repeatOffset + cycleDuration) + duration
                elapsedTime = time - endTime
                repeatOffset = 0L
                if (repeatCount == 1) {
                    reversed = !reversed
                }
                for (target in targets) {
                    target.onAnimationRepeat(this)
                }
            }
            if (0 <= elapsedTime && elapsedTime < duration) {
                // The first frame inside the window computes the deltas and applies 0 rather than
                // the elapsed fraction.
                if (state == 0) {
                    state = 1
                    computeDelta()
                    applyInterpolated(0.0f)
                } else {
                    // With duration 400 and elapsed 100, the fraction is 0.25 before the
                    // interpolator reshapes it.
                    applyInterpolated(
                        interpolator.getInterpolation(
                            Easing.clamp(
                                elapsedTime.toFloat() / duration.toFloat(),
                                0.0f,
                                1.0f
                            )
                        )
                    )
                }
            } else if (elapsedTime >= duration) {
                applyInterpolated(1.0f)
                state = 3
                for (target in targets) {
                    target.onAnimationEnd(this);
                }
            }
            return
        }
    }
}
