/*
 * Acts as a one-shot timeout that runs only when polled: start() sets a deadline on the
 * elapsed-realtime clock, and the first poll() past that deadline disarms the timer and calls the
 * listener once. Without poll() calls, nothing fires.
 */
package app.sky;

import android.os.SystemClock;

import app.graphics.math.MathUtils;

public class CountdownTimer {
    private long durationMillis;
    private boolean running;
    private TimeoutListener listener;
    private long deadlineMillis;

    public void start() {
        deadlineMillis = SystemClock.elapsedRealtime() + durationMillis;
        running = true;
    }

    void stop() {
        running = false;
    }

    CountdownTimer(long duration, TimeoutListener listener) {
        running = false;
        // A negative duration is clamped to 0, so the timer fires on the first poll after the
        // clock has moved past start().
        durationMillis = MathUtils.clamp(duration, 0L, 1000000000L);
        this.listener = listener;
    }

    void poll() {
        if (running && SystemClock.elapsedRealtime() > deadlineMillis) {
            running = false;
            TimeoutListener listener = this.listener;

            if (listener != null) {
                listener.onTimeout();
            }
        }
    }

    public interface TimeoutListener {
        void onTimeout();
    }
}
