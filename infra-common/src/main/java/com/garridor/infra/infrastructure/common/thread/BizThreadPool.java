/*
 * Declares one shared executor for the timed check of messages left unanswered, built on Executor
 * with named threads.
 */
package com.garridor.infra.infrastructure.common.thread;

import com.garridor.common.util.exception.BizException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public interface BizThreadPool {

    /**
     * 定时检查消息超时未返回任务线程池
     */
    ExecutorService BRUSH_MESSAGE_QUEUE_CHECK_TASK_EVENT = new Executor(1, 500,
            0L, TimeUnit.SECONDS,
            new LinkedBlockingDeque<>(20000),
            "messageQueueCheckJob", (r, executor) -> {
        // Runs after shutdown or once 500 threads and 20000 queue slots are all busy.
        throw new BizException(400, "定时检查消息超时未返回任务线程池已满，请稍后重试。");
    });

}
