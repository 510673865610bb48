package task

/**
 * Work run by a TimerManager timer or a TaskScheduler tick.
 */
fun interface TaskCallback {
    fun onTrigger()
}
