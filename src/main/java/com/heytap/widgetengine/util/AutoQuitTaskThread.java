/*
 * Runs delayed Runnables on a background looper thread and quits the thread once no posted task is
 * pending. postTask records each task in a pending set, optionally under an id and tag in a
 * RunnableRegistry, and posts it to a Handler built lazily on the thread's looper. That Handler's
 * dispatchMessage marks each task complete after it runs. cancelTasks removes still-pending tasks
 * by id and tag and marks them complete too, so cancelling the last one also quits. The thread
 * must be started before the first post, because getLooper returns null for a thread that is not
 * alive and the task is then dropped.
 */
package com.heytap.widgetengine.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class AutoQuitTaskThread extends HandlerThread {
    private RunnableRegistry taskRecords;
    private boolean started;
    private Handler handler;
    private Set<Runnable> pendingTasks = new HashSet();

    public AutoQuitTaskThread(String name) {
        super(name);
    }

    /**
     * Called after each run or cancel. When the set empties, quitSafely ends the looper after
     * delivering messages that are already due.
     */
    private synchronized void onTaskComplete(Runnable runnable) {
        this.pendingTasks.remove(runnable);
        if (this.pendingTasks.size() < 1) {
            WeLog.debug("AutoQuitTaskThread", runnable + " onTaskExecuteComplete, tasks empty, quitSafely");
            quitSafely();
        } else {
            WeLog.debug("AutoQuitTaskThread", "onTaskExecuteComplete task:" + runnable);
        }
    }

    /**
     * started is cleared by quit and quitSafely, so this turns false as soon as quitting begins,
     * before the thread dies.
     */
    public boolean isRunning() {
        return this.started && isAlive();
    }

    @Override
    public boolean quit() {
        this.started = false;
        return super.quit();
    }

    @Override
    public boolean quitSafely() {
        this.started = false;
        return super.quitSafely();
    }

    @Override
    public synchronized void start() {
        super.start();
        this.started = true;
    }

    public synchronized void postTask(final int id, final Runnable task, final String tag, long delayMillis) {
        if (task == null) {
            return;
        }
        if (this.handler == null) {
            Looper looper = this.getLooper();
            if (looper == null) {
                return;
            } else {
                this.handler = new Handler(looper) {
                    @Override
                    public void dispatchMessage(Message message) {
                        try {
                            // The finally block records completion even when the task throws, so a
                            // failing task still lets the thread quit.
                            super.dispatchMessage(message);
                        } finally {
                            AutoQuitTaskThread.this.onTaskComplete(message.getCallback());
                            if (AutoQuitTaskThread.this.taskRecords != null && !TextUtils.isEmpty(tag)) {
                                AutoQuitTaskThread.this.taskRecords.removeRunnable(id, tag, task);
                            }
                        }
                    }
                };
            }
        }
        if (WeLog.isDebugEnabled()) {
            WeLog.debug("AutoQuitTaskThread", "postDelayed task:" + task + " delay " + delayMillis);
        }
        if (!TextUtils.isEmpty(tag)) {
            if (this.taskRecords == null) {
                this.taskRecords = new RunnableRegistry();
            }
            this.taskRecords.addRunnable(id, tag, task);
        }
        this.pendingTasks.add(task);
        this.handler.postDelayed(task, delayMillis);
    }

    /**
     * Posts with id 0 and no tag, so the task is never recorded in the registry and cannot be
     * cancelled through cancelTasks.
     */
    public synchronized void postDelayed(Runnable runnable, long delayMillis) {
        postTask(0, runnable, null, delayMillis);
    }

    /**
     * Tasks that already ran are skipped. Still-pending ones are removed from the queue and
     * counted complete, which may quit the thread, and then the whole id and tag group is
     * forgotten.
     */
    public synchronized void cancelTasks(int id, String tag) {
        if (this.handler != null && this.taskRecords != null && !TextUtils.isEmpty(tag)) {
            Set<Runnable> runnables = this.taskRecords.getRunnables(id, tag);
            if (runnables.isEmpty()) {
                return;
            }
            Iterator<Runnable> it = runnables.iterator();
            while (it.hasNext()) {
                Runnable next = it.next();
                if (this.pendingTasks.contains(next)) {
                    if (this.handler != null) {
                        this.handler.removeCallbacks(next);
                    }
                    onTaskComplete(next);
                    it.remove();
                }
            }
            this.taskRecords.removeTag(id, tag);
        }
    }
}
