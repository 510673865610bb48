/*
 * Process-wide holder of a fixed interval of 1000 and a settable last time; both are static, so
 * every use of INSTANCE shares them.
 */
package app.display2;

public final class TimingConfig {
    private static long interval;
    private static long lastTime;
    public static final TimingConfig INSTANCE = new TimingConfig();

    public final long getInterval() {
        return interval;
    }

    public final long getLastTime() {
        return lastTime;
    }

    public final void setLastTime(long time) {
        lastTime = time;
    }

    private TimingConfig() {
    }

    static {
        interval = 1000;
    }
}
