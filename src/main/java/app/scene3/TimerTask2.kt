package app.scene3

import task.TaskCallback

/**
 * One timer of TimerManager: fires at triggerTime, and again every delay ms when repeat is set.
 */
class TimerTask2 {
    var delay = 0L
    var callback: TaskCallback? = null
    var repeat = false
    var triggerTime = 0L

    fun reset(now: Long) {
        triggerTime = now + delay
    }
}
