/*
 * Provides one process-wide instance, created lazily by a holder object on the first getInstance
 * call, that owns two thread pools sized from the CPU count. execute hands every task to the CPU
 * pool. That pool keeps one core thread per processor and, because it hands tasks over a
 * SynchronousQueue, starts a new thread whenever no thread is idle. Extra threads end after 60
 * idle seconds. The IO pool is a fixed pool of twice the processor count.
 */
package app.events

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class TaskExecutor {
    private val cpuThreadCounter = AtomicInteger(0)
    private val ioThreadCounter = AtomicInteger(0)

    /**
     * Each pool numbers its threads from 0, so names run cpu-task-thread-0, cpu-task-thread-1 and
     * so on.
     */
    private val cpuThreadFactory = ThreadFactory { runnable -> Thread(runnable, "cpu-task-thread-" + cpuThreadCounter.getAndIncrement())

    }
    private val ioThreadFactory = ThreadFactory { runnable -> Thread(runnable, "io-task-thread-" + ioThreadCounter.getAndIncrement())
    }

    private val ioExecutor: ExecutorService
    private val cpuExecutor: ExecutorService

    fun execute(runnable: Runnable) {
        cpuExecutor.execute(runnable)
    }

    companion object {
        fun getInstance(): TaskExecutor {
            return InstanceHolder.instance
        }
    }

    private object InstanceHolder {
        val instance: TaskExecutor = TaskExecutor();
    }

    init {
        val availableProcessors = Runtime.getRuntime().availableProcessors()
        ioExecutor = Executors.newFixedThreadPool(availableProcessors * 2, ioThreadFactory)
        // Example with 8 cores: 8 core threads are kept and the total can grow to Int.MAX_VALUE. A
        // task that finds no idle thread gets a new thread instead of waiting in a queue.
        cpuExecutor = ThreadPoolExecutor(
            availableProcessors,
            Int.MAX_VALUE,
            60L,
            TimeUnit.SECONDS,
            SynchronousQueue(),
            cpuThreadFactory
        )
    }
}
