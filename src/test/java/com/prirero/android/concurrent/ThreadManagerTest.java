/*
 * Checks ThreadManager's static executors. Each pool runs work on threads with its own name
 * prefix, and the image loader pool drops its queued tasks once full. The serial executor runs
 * tasks one by one in submission order and keeps going past a failing task. Shutting down and then
 * reinitialising yields working pools. The pools are static and shared by all tests, so each test
 * must leave them usable.
 */
package com.prirero.android.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ThreadManagerTest {

    /**
     * Runs a task that returns its thread's name and waits up to five seconds for it, so it also
     * waits for any tasks the executor runs ahead of it.
     */
    private static String threadNameOf(Executor executor) throws Exception {
        FutureTask<String> task = new FutureTask<>(() -> Thread.currentThread().getName());
        executor.execute(task);
        return task.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void generalPoolRunsTask() throws Exception {
        assertTrue(threadNameOf(ThreadManager.getThreadPoolExecutor()).startsWith("AsyncTask #"));
    }

    @Test
    public void cblPoolRunsTask() throws Exception {
        assertTrue(threadNameOf(ThreadManager.getCblThreadPoolExecutor()).startsWith("CBL Thread #"));
    }

    @Test
    public void fullImageLoaderDropsQueuedTasks() throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) ThreadManager.getThreadPoolExecutorImageLoader();
        // Fills every thread so that further tasks can only queue.
        int busy = pool.getMaximumPoolSize();
        while (pool.getPoolSize() > 0) {
            // An idle thread left by another test would take queued tasks; it exits within a second.
            Thread.sleep(50);
        }
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch started = new CountDownLatch(busy);
        AtomicInteger ran = new AtomicInteger();
        Runnable blocking = () -> {
            ran.incrementAndGet();
            started.countDown();
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
        };
        try {
            // The first busy tasks start on threads and the next 128 fill the queue, which the
            // following assertion expects to be its capacity.
            for (int i = 0; i < busy + 128; i++) {
                pool.execute(blocking);
            }
            assertTrue(started.await(5, TimeUnit.SECONDS));
            assertEquals(128, pool.getQueue().size());
            // One more task while the queue is full must leave the queue empty, so the queued
            // tasks are dropped rather than the call throwing.
            pool.execute(blocking);
            assertEquals(0, pool.getQueue().size());
        } finally {
            // Released in finally so that a failed assertion doesn't leave pool threads blocked
            // for later tests.
            release.countDown();
        }
        // The probe runs after anything still queued, so once it returns, ran shows that only the
        // first busy tasks ever ran.
        threadNameOf(pool);
        assertEquals(busy, ran.get());
    }

    @Test
    public void serialExecutorRunsOneAtATimeInOrder() throws Exception {
        List<Integer> order = new ArrayList<>();
        AtomicInteger running = new AtomicInteger();
        AtomicInteger mostRunning = new AtomicInteger();
        for (int i = 0; i < 5; i++) {
            final int n = i;
            ThreadManager.getSerialExecutor().execute(() -> {
                // Records the most tasks seen running at once; any overlap would push it above
                // one.
                mostRunning.accumulateAndGet(running.incrementAndGet(), Math::max);
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ignored) {
                }
                running.decrementAndGet();
                // Task 1 throws to check that a failure doesn't stop the tasks queued after it.
                if (n == 1) {
                    throw new IllegalStateException("task 1 fails");
                }
                synchronized (order) {
                    order.add(n);
                }
            });
        }
        // Queued behind the five tasks, so returning means they have all finished.
        threadNameOf(ThreadManager.getSerialExecutor());
        assertEquals(Arrays.asList(0, 2, 3, 4), order);
        assertEquals(1, mostRunning.get());
    }

    @Test
    public void shutDownThenInitializeGivesWorkingPools() throws Exception {
        Executor[] old = {ThreadManager.getThreadPoolExecutor(), ThreadManager.getCblThreadPoolExecutor(),
                ThreadManager.getThreadPoolExecutorImageLoader()};
        ThreadManager.shutDownExecutors();
        for (Executor executor : old) {
            assertTrue(((ThreadPoolExecutor) executor).isShutdown());
        }
        assertThrows(RejectedExecutionException.class, () -> ThreadManager.getSerialExecutor().execute(() -> { }));

        ThreadManager.initializeExecutors();

        assertTrue(threadNameOf(ThreadManager.getThreadPoolExecutor()).startsWith("AsyncTask #"));
        assertTrue(threadNameOf(ThreadManager.getCblThreadPoolExecutor()).startsWith("CBL Thread #"));
        assertTrue(threadNameOf(ThreadManager.getThreadPoolExecutorImageLoader()).startsWith("Task ImageLoader #"));
        assertTrue(threadNameOf(ThreadManager.getSerialExecutor()).startsWith("AsyncTask #"));
    }
}
