/*
 * Drives per-frame work from a Handler on the main looper. resume posts the frame runnable, which
 * ticks each animation and then runs each task with one shared uptime timestamp, then re-posts
 * itself. pause stops the loop by clearing the flag and removing the pending post, and clear also
 * drops all registered work.
 */
package schedule;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;

import animation.Animation2;
import engine.EngineApi;

/**
 * The engine's frame clock. While resumed it runs its animations and tasks once a frame, at the
 * engine's frame rate, on the main thread.
 */
public class Scheduler {
    private final EngineApi engine;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<Animation2> animations = new ArrayList<>();
    private final ArrayList<ScheduleTask> tasks = new ArrayList<>();
    private boolean running;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            // A pause made during this frame's own ticks cannot remove the post at the end of this
            // frame, so the next run stops here instead.
            if (!running) {
                return;
            }
            long now = SystemClock.uptimeMillis();
            // Loops over copies, so work added during a tick does not break the iteration and only
            // runs from the next frame.
            for (Animation2 animation : new ArrayList<>(animations)) {
                animation.tick(now);
            }
            for (ScheduleTask task : new ArrayList<>(tasks)) {
                task.run(now);
            }
            // The rate is clamped to at least 1 so the division never hits zero. Integer division
            // gives 1000 / 60 = 16 ms, and any rate above 1000 gives a 0 ms delay.
            long rate = Math.max(1, engine.getFrameRate());
            handler.postDelayed(this, 1000 / rate);
        }
    };

    public Scheduler(EngineApi engine) {
        this.engine = engine;
    }

    public void addAnimation(Animation2 animation) {
        animations.add(animation);
    }

    public void addTask(ScheduleTask task) {
        tasks.add(task);
    }

    public void resume() {
        if (!running) {
            running = true;
            handler.post(frame);
        }
    }

    public void pause() {
        running = false;
        handler.removeCallbacks(frame);
    }

    public void clear() {
        pause();
        animations.clear();
        tasks.clear();
    }
}
