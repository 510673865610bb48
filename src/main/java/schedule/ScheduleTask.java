package schedule;

import android.os.SystemClock;

import engine.EngineCore;

/**
 * Keeps the frame clock variables current: time (milliseconds since boot) and time_sys
 * (milliseconds into the current hour), as onResume first sets them.
 */
public class ScheduleTask {
    private final EngineCore engine;

    public ScheduleTask(EngineCore engine) {
        this.engine = engine;
    }

    public void run(long now) {
        engine.getVariables().setValue("time", "" + SystemClock.elapsedRealtime());
        engine.getVariables().setValue("time_sys", "" + (System.currentTimeMillis() % 3600000));
    }
}
