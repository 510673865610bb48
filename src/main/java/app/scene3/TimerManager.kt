/*
 * Runs callbacks after a delay by polling: schedule stores a task with its absolute trigger time
 * under an increasing id, and dispatchExpired, called from outside on each tick, fires every task
 * whose time has passed. One-shot tasks are dropped after the loop, while repeating tasks stay in
 * the map and are passed the current time through reset. cancel and clear remove tasks before they
 * fire.
 */
package app.scene3

import java.util.concurrent.ConcurrentHashMap
import task.TaskCallback

class TimerManager {

    private val tasks = ConcurrentHashMap<Long, TimerTask2>()

    private var nextId: Long = 0L

    // 用于存储不重复的过期任务ID
    private val expiredIds = mutableListOf<Long>()

    fun schedule(delay: Long, repeatable: Boolean, callback: TaskCallback): Long {
        // Ids start at 1 and are never reused, so a stale id given to cancel removes nothing.
        this.nextId += 1L
        val task = TimerTask2()
        task.delay = delay
        task.callback = callback
        task.repeat = repeatable
        task.triggerTime = System.currentTimeMillis() + delay
        this.tasks[this.nextId] = task
        return this.nextId
    }

    fun scheduleOnce(delay: Long, task: TaskCallback): Long {
        return this.schedule(delay, false, task)
    }

    fun clear() {
        this.tasks.clear()
    }

    fun cancel(taskId: Long) {
        this.tasks.remove(taskId)
    }

    fun dispatchExpired() {
        this.expiredIds.clear() // 清空之前的结果
        val now = System.currentTimeMillis()
        for (entry in tasks.entries) {
            val taskId = entry.key
            val task = entry.value
            // The comparison is strict: a task scheduled with delay 100 at time 1000 has
            // triggerTime 1100 and fires on a dispatch at 1101 but not at 1100.
            if (task.triggerTime < now) {
                task.callback?.onTrigger()
                if (!task.repeat) {
                    this.expiredIds.add(taskId)
                } else {
                    task.reset(now)
                }
            }
        }

        // 统一清理所有不重复的过期任务
        for (i in this.expiredIds) {
            // One-shot tasks are removed only after every callback has run, so each fires at most
            // once per dispatch.
            this.tasks.remove(i)
        }
    }
}
