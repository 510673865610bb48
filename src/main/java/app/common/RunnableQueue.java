/*
 * Holds runnables in first-in order behind a lock, so any thread can enqueue, clear or drain them.
 */
package app.common;

import java.util.LinkedList;

public class RunnableQueue {
    private final LinkedList<Runnable> pending = new LinkedList<>();

    public void enqueue(Runnable action) {
        synchronized (pending) {
            pending.addLast(action);
        }
    }

    public void clear() {
        synchronized (pending) {
            pending.clear();
        }
    }

    public boolean isEmpty() {
        synchronized (pending) {
            return pending.isEmpty();
        }
    }

    public void runAll() {
        while (true) {
            Runnable next;
            synchronized (pending) {
                if (pending.isEmpty()) {
                    return;
                }
                next = pending.removeFirst();
            }
            // Runs outside the lock, so a runnable may enqueue more work, which this same loop
            // then drains; if one throws, the rest stay queued.
            next.run();
        }
    }
}
