/*
 * A shared pool of 100 daemon threads for async work, with runAsync and supplyAsync wrappers that
 * submit to it. The SynchronousQueue holds no tasks, so once all 100 threads are busy,
 * CallerRunsPolicy runs the next task on the submitting thread instead of rejecting it.
 */
package com.garridor.infra.infrastructure.common;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * @description CompletableFuture
 */
public class CompletableFutures {

    /**
     * Core and maximum sizes are both 100, so the keep-alive of 0 has no effect unless core
     * timeout is enabled; the SynchronousQueue hands each task straight to a thread.
     */
    private static final ThreadPoolExecutor executors = new ThreadPoolExecutor(100, 100,0, TimeUnit.SECONDS,
             new SynchronousQueue<>(), new ThreadPoolExecutor.CallerRunsPolicy());

    static {
        // The factory is installed in static init, before any caller can submit; threads are
        // numbered from 1 and are daemon so they do not keep the JVM alive.
        executors.setThreadFactory(new ThreadFactory() {
            private final AtomicInteger threadNumber = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r);
                thread.setName("Global-ThreadPool-" + threadNumber.getAndIncrement());
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public static ThreadPoolExecutor getExecutors() {
        return executors;
    }

    public static CompletableFuture<Void> runAsync(Runnable runnable) {
        return CompletableFuture.runAsync(runnable::run, executors);
    }

    public static CompletableFuture<Void> runAsync(Runnable... runnable) {
       return runAsync(Arrays.stream(runnable).collect(Collectors.toList()));
    }

    /**
     * Each runnable is submitted separately; allOf completes when all finish and completes
     * exceptionally if any fails. An empty collection yields an already completed future.
     */
    public static CompletableFuture<Void> runAsync(Collection<Runnable> runnables) {
        CompletableFuture<?>[] completeFutures = runnables.stream().map(CompletableFutures::runAsync).toArray(CompletableFuture[]::new);
        return CompletableFuture.allOf(completeFutures);
    }

    public static <T> CompletableFuture<T> supplyAsync(Supplier<T> supplier) {
        return CompletableFuture.supplyAsync(supplier::get, executors);
    }

}
