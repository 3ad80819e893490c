/*
 * Creates threads named by a fixed prefix holding the feature group plus a counter kept per
 * factory.
 */
package com.garridor.infra.infrastructure.common.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.lang.NonNull;

public class MaterialThreadFactory implements ThreadFactory {

    private final String namePrefix;

    /**
     * Starts at 1 for each factory; atomic so concurrent newThread calls get distinct suffixes.
     */
    private final AtomicInteger nextId = new AtomicInteger(1);

    // 创建不同名称前缀的线程工厂，会自动在线程的名称加上递增的数字后缀
    public MaterialThreadFactory(String whatFeatureOfGroup) {
        this.namePrefix = "From informationThreadFactory's " +
                whatFeatureOfGroup +
                "-Worker-";
    }

    /**
     * 线程名称的序号由原子递增获取的id决定
     */
    @Override
    public Thread newThread(@NonNull Runnable task) {
        // For group messageQueueCheckJob the first name ends in messageQueueCheckJob-Worker-1.
        String name = namePrefix + nextId.getAndIncrement();
        return new Thread(task, name);
    }
}
