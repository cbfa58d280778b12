/*
 * AsyncTask base that starts a task on the executor chosen by the subclass, falling back to the
 * platform pool. It reports rejection as false instead of throwing. ExecutorHolder provides a
 * shared parallel pool sized from the CPU count and a single-thread serial pool, each with its own
 * bounded queue.
 */
package com.alvolor.boilerplate.util;

import android.os.AsyncTask;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    protected abstract Executor getExecutor();

    /**
     * Returns true once the task is handed to the executor, not when it completes. Only a
     * rejection from a full executor is caught and turned into false.
     */
    public boolean executeSafely(Params... params) {
        Executor executor = getExecutor();

        // A subclass can return null from getExecutor to use AsyncTask's shared
        // THREAD_POOL_EXECUTOR.
        if (executor == null) {
            executor = getDefaultExecutor();
        }

        boolean isSuccessful = false;

        try {
            executeOnExecutor(executor, params);
            isSuccessful = true;
        } catch (RejectedExecutionException ex) {
            ex.printStackTrace();
        }

        return isSuccessful;
    }

    private Executor getDefaultExecutor() {
        return THREAD_POOL_EXECUTOR;
    }

    public static class ExecutorHolder {
        private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
        /**
         * With 4 CPUs, the core size is 5 and the maximum is 9 threads.
         */
        private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
        private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;


        private static final ThreadFactory parallelThreadFactory = new ThreadFactory() {
            private final AtomicInteger threadNumber = new AtomicInteger(1);

            public Thread newThread(Runnable runnable) {
                return new Thread(runnable, "AsyncTask #" + threadNumber.getAndIncrement());
            }
        };

        /**
         * A ThreadPoolExecutor adds threads beyond the core size only once this 128-slot queue is
         * full. With 4 CPUs, 9 running plus 128 queued tasks are accepted and the next one is
         * rejected.
         */
        private static final BlockingQueue<Runnable> parallelWorkQueue = new LinkedBlockingQueue<>(128);

        /**
         * Threads above the core size stop after 1 second idle.
         */
        public static final Executor parallelExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, 1, TimeUnit.SECONDS, parallelWorkQueue, parallelThreadFactory);

        private static final ThreadFactory serialThreadFactory = new ThreadFactory() {
            private final AtomicInteger threadNumber = new AtomicInteger(1);

            public Thread newThread(Runnable runnable) {
                // This counter is separate from the parallel pool's, so thread names such as
                // AsyncTask #1 can appear in both pools.
                return new Thread(runnable, "AsyncTask #" + threadNumber.getAndIncrement());
            }
        };

        /**
         * With one worker and 128 slots, 129 tasks fit at once and the 130th is rejected.
         */
        private static final BlockingQueue<Runnable> serialWorkQueue = new LinkedBlockingQueue<>(128);

        /**
         * One thread with its own queue, so its tasks run one at a time in the order given.
         */
        public static final Executor serialExecutor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, serialWorkQueue, serialThreadFactory);

    }


}
