/*
 * Extends ThreadPoolExecutor so each pool names its threads through a MaterialThreadFactory built
 * from the feature group string.
 */
package com.garridor.infra.infrastructure.common.thread;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Executor extends ThreadPoolExecutor {

    // 第一个参数nThreads为线程池中工作线程数目, 第二个参数为阻塞队列的容量
    // 主要用来限制线程数量，如果超过这个数量就到阻塞队列中等待
    public Executor(int nThreads, int capacity, String whatFeatureOfGroup) {
        // With core equal to maximum the pool stays at nThreads; past capacity queued tasks, the
        // default abort policy rejects new ones.
        super(nThreads, nThreads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(capacity), new MaterialThreadFactory(whatFeatureOfGroup));
    }

    public Executor(int nThreads, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue,
                    String whatFeatureOfGroup, RejectedExecutionHandler handler) {
        // The caller supplies queue, limits and rejection policy; only the thread factory is fixed
        // here.
        super(nThreads, maximumPoolSize, keepAliveTime, unit, workQueue, new MaterialThreadFactory(whatFeatureOfGroup), handler);
    }

}
