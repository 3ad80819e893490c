/*
 * A global queue of one-shot tasks, drained by a single daemon thread. submit appends to a
 * concurrent deque, and a scheduled loop polls and runs the queued tasks in FIFO order.
 */
package com.garridor.infra.infrastructure.common;

import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 全局ScheduleTask
 */
public class Schedules {

    private static final Logger log = LoggerFactory.getLogger(Schedules.class);

    private static final Deque<Runnable> tasks = new ConcurrentLinkedDeque<>();

    private static final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1, r -> {
        Thread thread = new Thread(r);
        thread.setName("全局定时调度任务");
        thread.setDaemon(true);
        return thread;
    });

    static {
        // The first drain starts after 1 s, and each later drain starts 1 s after the previous one
        // finishes. Catching Throwable per task lets the remaining tasks run. It also keeps the
        // periodic job alive, because an exception escaping a scheduleWithFixedDelay task cancels
        // its future runs.
        executor.scheduleWithFixedDelay(() -> {
            Runnable task;
            while ((task = tasks.poll()) != null) {
                try {
                    task.run();
                } catch (Throwable e) {
                    log.error("全局定时调度任务执行失败", e);
                }
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    /**
     * A task added while a drain is in progress is picked up by that same drain, because the loop
     * polls until the deque is empty.
     */
    public static void submit(Runnable runnable) {
        tasks.addLast(runnable);
    }
}
