/*
 * After each vsync callback the clock re-posts itself to the Choreographer, for as long as it is
 * running. The period set by setRefreshRate is only reported through getVsyncPeriod and getOffset,
 * never used to time frames.
 */
package timing;

import android.view.Choreographer;

/**
 * Calls back on every vsync of the main thread's Choreographer while started; it must be made on
 * the main thread.
 */
public class FrameClock implements Choreographer.FrameCallback {
    public interface Callback {
        void onVsync(long vsyncTimeNs);
    }

    private final Choreographer choreographer = Choreographer.getInstance();
    private Callback callback;
    private boolean running;
    /**
     * Defaults to 60 Hz: 1,000,000,000 / 60 = 16,666,666 ns.
     */
    private long vsyncPeriodNs = 1_000_000_000L / 60;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void start() {
        if (!running) {
            running = true;
            choreographer.postFrameCallback(this);
        }
    }

    public void stop() {
        running = false;
        choreographer.removeFrameCallback(this);
    }

    public void release() {
        stop();
        callback = null;
    }

    public void setRefreshRate(float refreshRate) {
        // Zero or negative rates are ignored and the previous period is kept. A rate of 120 gives
        // 8,333,333 ns.
        if (refreshRate > 0) {
            vsyncPeriodNs = (long) (1_000_000_000L / refreshRate);
        }
    }

    public long getVsyncPeriod() {
        return vsyncPeriodNs;
    }

    /** A frame shows one vsync after it is queued. */
    public long getOffset() {
        return vsyncPeriodNs;
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        if (!running) {
            return;
        }
        // The callback is read once, so this call still reaches it even if the callback releases
        // the clock.
        Callback current = callback;
        if (current != null) {
            current.onVsync(frameTimeNanos);
        }
        // Checked again because onVsync may have called stop, and re-posting then would restart
        // the clock.
        if (running) {
            choreographer.postFrameCallback(this);
        }
    }
}
