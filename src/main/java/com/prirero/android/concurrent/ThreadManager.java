/*
 * Holds the process-wide executors in static fields: three thread pools built by
 * initializeExecutors when the class loads, plus a serial executor that feeds its tasks one at a
 * time into the general pool. shutDownExecutors stops all three pools, and a later
 * initializeExecutors call replaces only the pools that are null or shut down, reusing the same
 * static work queues and thread factories. Callers should fetch an executor through its getter
 * each time, since a reference kept across a shutdown still points at the stopped pool.
 */
package com.prirero.android.concurrent;

import com.couchbase.lite.util.Log;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadManager {

    protected static final String TAG = ThreadManager.class.getSimpleName();

    private static ThreadPoolExecutor THREAD_POOL_EXECUTOR;
    private static ThreadPoolExecutor CBL_THREAD_POOL_EXECUTOR;
    private static final Executor SERIAL_EXECUTOR = new SerialExecutor();

    private static ThreadPoolExecutor THREAD_POOL_EXECUTOR_IMAGELOADER;

    public static Executor getThreadPoolExecutor() {
        return THREAD_POOL_EXECUTOR;
    }

    public static Executor getCblThreadPoolExecutor() {
        return CBL_THREAD_POOL_EXECUTOR;
    }

    public static Executor getSerialExecutor() {
        return SERIAL_EXECUTOR;
    }

    public static Executor getThreadPoolExecutorImageLoader() {
        return THREAD_POOL_EXECUTOR_IMAGELOADER;
    }

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * With 4 CPUs the pools get 4 core and 8 maximum threads; with 1 CPU the floors give 3 core
     * and 5 maximum.
     */
    private static final int CORE_POOL_SIZE = Math.max(CPU_COUNT, 3);
    private static final int MAXIMUM_POOL_SIZE = Math.max(CPU_COUNT * 2, 5);
    private static final int KEEP_ALIVE = 1;

    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(final Runnable r) {
            // The counts logged here always come from the general pool, even though this factory
            // runs only when that pool starts a new thread.
            Log.d(TAG, "Threads: actives: " + THREAD_POOL_EXECUTOR.getActiveCount() + ", pool size: "
                    + THREAD_POOL_EXECUTOR.getPoolSize());
            return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
        }
    };

    /**
     * Because this queue is bounded at 256, the pool adds threads beyond the core size only once
     * 256 tasks are waiting; when the queue is full and the maximum is reached, the default policy
     * throws RejectedExecutionException.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<>(256);

    private static final ThreadFactory sCblThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(final Runnable r) {
            Log.d(TAG, "Threads for CBL: actives: " + CBL_THREAD_POOL_EXECUTOR.getActiveCount() + ", pool size: "
                    + CBL_THREAD_POOL_EXECUTOR.getPoolSize());
            return new Thread(r, "CBL Thread #" + mCount.getAndIncrement());
        }
    };

    private static final BlockingQueue<Runnable> sCblPoolWorkQueue = new LinkedBlockingQueue<>(256);


    private static final ThreadFactory sThreadFactoryImage = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(final Runnable r) {
            return new Thread(r, "Task ImageLoader #" + mCount.getAndIncrement());
        }
    };

    private static final BlockingQueue<Runnable> sPoolWorkQueueImageLoader = new LinkedBlockingQueue<>(128);

    /**
     * An {@link Executor} that executes tasks one at a time in serial
     * order. This serialization is global to a particular process.
     */
    private static class SerialExecutor implements Executor {
        /**
         * Holds the wrapped tasks not yet started; mActive is the one last handed to the pool, or
         * null when idle, which is the signal execute uses to start the chain.
         */
        final ArrayDeque<Runnable> mTasks = new ArrayDeque<>();
        Runnable mActive;

        public synchronized void execute(final Runnable r) {
            // Wrapping makes each task schedule its successor in a finally block, so the next task
            // starts only after the previous one ends, even if it throws.
            mTasks.offer(new Runnable() {
                public void run() {
                    try {
                        r.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            if (mActive == null) {
                scheduleNext();
            }
        }

        /**
         * Runs under this executor's lock, called both from execute and from the thread of the
         * task that just finished.
         */
        protected synchronized void scheduleNext() {
            if ((mActive = mTasks.poll()) != null) {
                try {
                    THREAD_POOL_EXECUTOR.execute(mActive);
                } catch (RejectedExecutionException e) {
                    // The task is dropped; clearing mActive lets a later execute call start the next one.
                    mActive = null;
                    throw e;
                }
            }
        }
    }

    public static void initializeExecutors() {
        if (THREAD_POOL_EXECUTOR == null || THREAD_POOL_EXECUTOR.isShutdown()) {
            THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(
                    CORE_POOL_SIZE,
                    MAXIMUM_POOL_SIZE,
                    KEEP_ALIVE, TimeUnit.SECONDS,
                    sPoolWorkQueue, sThreadFactory);
        }
        if (CBL_THREAD_POOL_EXECUTOR == null || CBL_THREAD_POOL_EXECUTOR.isShutdown()) {
            CBL_THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(
                    CORE_POOL_SIZE,
                    MAXIMUM_POOL_SIZE,
                    KEEP_ALIVE, TimeUnit.SECONDS,
                    sCblPoolWorkQueue, sCblThreadFactory);
        }

        if ( THREAD_POOL_EXECUTOR_IMAGELOADER == null || THREAD_POOL_EXECUTOR_IMAGELOADER.isShutdown()){
            THREAD_POOL_EXECUTOR_IMAGELOADER = new ThreadPoolExecutor(
                    CORE_POOL_SIZE,
                    MAXIMUM_POOL_SIZE,
                    KEEP_ALIVE, TimeUnit.SECONDS,
                    sPoolWorkQueueImageLoader, sThreadFactoryImage, new RejectedExecutionHandler() {
                @Override
                public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                    // Instead of throwing, this drops the rejected task and every waiting image
                    // task, so the pool continues with an empty queue.
                    sPoolWorkQueueImageLoader.clear();
                }
            });
            // Idle core threads also exit after the one-second keep-alive, so the image pool can
            // shrink to zero threads.
            THREAD_POOL_EXECUTOR_IMAGELOADER.allowCoreThreadTimeOut(true);
        }
    }

    public static void shutDownExecutors() throws InterruptedException {
        // shutdownNow interrupts running tasks and removes queued ones; each wait below is capped
        // at one second, so this returns within about three seconds even if tasks ignore
        // interrupts.
        THREAD_POOL_EXECUTOR.shutdownNow();
        CBL_THREAD_POOL_EXECUTOR.shutdownNow();
        THREAD_POOL_EXECUTOR_IMAGELOADER.shutdownNow();

        THREAD_POOL_EXECUTOR.awaitTermination(1, TimeUnit.SECONDS);
        CBL_THREAD_POOL_EXECUTOR.awaitTermination(1, TimeUnit.SECONDS);
        THREAD_POOL_EXECUTOR_IMAGELOADER.awaitTermination(1, TimeUnit.SECONDS);
    }

    static {
        // Builds all pools when the class loads, so the getters work without an explicit
        // initializeExecutors call.
        initializeExecutors();
    }
}
