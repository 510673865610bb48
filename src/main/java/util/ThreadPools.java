/*
 * Lazily builds one process-wide pool of eight threads and returns that same pool on every later
 * call. getExecutor is static synchronized, so concurrent first calls share the class lock and
 * only one pool is created. Its threads come from a single shared factory that makes them
 * non-daemon, gives them normal priority and names them with a prefix plus a running number.
 */
package util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadPools {

    public static synchronized ExecutorService getExecutor() {
        ExecutorService executorService;
        // Once the pool exists it is returned straight away.
        ExecutorService service = executor;
        if (service != null) {
            return service;
        }
        executorService = executor;
        if (executorService == null) {
            // Core threads may time out, so a 60 s keep-alive lets every worker exit when idle. The queue
            // is unbounded, so submissions are never rejected for lack of capacity.
            ThreadPoolExecutor pool = new ThreadPoolExecutor(8, 8, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue(), NamedThreadFactory.getInstance());
            pool.allowCoreThreadTimeOut(true);
            executorService = pool;

            executor = executorService;
        }
        return executorService;
    }

    /**
     * Read and written only inside getExecutor, under the class lock.
     */
    private static ExecutorService executor = null;

    private static class NamedThreadFactory implements ThreadFactory {
        private final ThreadGroup group;

        /**
         * Static, so it would count across factory instances, but INSTANCE is the only one
         * created, so the prefix is p2-1-t-.
         */
        private static final AtomicInteger POOL_COUNTER = new AtomicInteger(1);

        private final AtomicInteger threadNumber;

        private final String namePrefix;

        private static final NamedThreadFactory INSTANCE = new NamedThreadFactory();

        private NamedThreadFactory() {
            this.threadNumber = new AtomicInteger(1);
            SecurityManager sM = System.getSecurityManager();
            // Uses the creating thread's group when no security manager is installed.
            this.group = sM != null ? sM.getThreadGroup() : Thread.currentThread().getThreadGroup();
            this.namePrefix = "p2-" + POOL_COUNTER.getAndIncrement() + "-t-";
        }

        public static NamedThreadFactory getInstance() {
            return INSTANCE;
        }

        public Thread newThread(Runnable runnable) {
            // A stack size of 0 means the JVM default. A new Thread inherits daemon status and
            // priority from the thread that creates it, so both are reset below. The first thread
            // is named p2-1-t-1, the next p2-1-t-2, and so on.
            Thread thread = new Thread(group, runnable, this.namePrefix + threadNumber.getAndIncrement(), 0);
            if (thread.isDaemon()) {
                thread.setDaemon(false);
            }
            thread.setPriority(Thread.NORM_PRIORITY);
            return thread;
        }
    }
}
