/*
 * Pairs a one-thread pool for ordinary tasks with a separately held scheduler for delayed jobs.
 * Queued tasks run one at a time in arrival order on threads from NamedThreadFactory. remove stops
 * the scheduler first, then removes the task from the pool's own queue.
 */
package com.galnenor.iot.lilly.util;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class DelayedThreadPool extends ThreadPoolExecutor {
    private ScheduledExecutorService delayExecutor;

    private static class NamedThreadFactory implements ThreadFactory {
        /**
         * Static, so every factory gets its own pool number, giving names such as pool-1-thread-1.
         */
        private static final AtomicInteger POOL_NUMBER = new AtomicInteger(1);
        private final ThreadGroup group;
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String namePrefix;

        NamedThreadFactory() {
            SecurityManager s = System.getSecurityManager();
            group = (s != null) ? s.getThreadGroup() :
                    Thread.currentThread().getThreadGroup();
            namePrefix = "pool-" + POOL_NUMBER.getAndIncrement() + "-thread-";
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0);
            // New threads take daemon status and priority from the creating thread, so both are
            // reset here.
            if (t.isDaemon())
                t.setDaemon(false);
            if (t.getPriority() != Thread.NORM_PRIORITY)
                t.setPriority(Thread.NORM_PRIORITY);
            return t;
        }

    }

    public DelayedThreadPool() {
        // One thread and an unbounded queue: a full queue never triggers AbortPolicy, and the
        // 5-second keep-alive does not apply to core threads by default.
        super(1, 1, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory(), new ThreadPoolExecutor.AbortPolicy());
    }


    /**
     * Calls share one scheduler until remove shuts it down; the next call then starts a new one.
     * The command runs on that scheduler's thread, not on this pool.
     */
    public void executeDelayed(final Runnable command, long delay) {
        if (delayExecutor == null || delayExecutor.isShutdown())
            delayExecutor = Executors.newSingleThreadScheduledExecutor();
        delayExecutor.schedule(command, delay, TimeUnit.MILLISECONDS);
    }


    @Override
    public boolean remove(Runnable task) {
        if (delayExecutor != null) {
            delayExecutor.shutdown();
            try {
                // A zero wait returns at once, so shutdownNow then drops pending delayed jobs and
                // interrupts a running one, whatever task is passed.
                delayExecutor.awaitTermination(0, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            delayExecutor.shutdownNow();
        }
        return super.remove(task);
    }
}
