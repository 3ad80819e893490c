/*
 * Names the two check states of a message queue record. Each state carries the string kept for it.
 */
package com.garridor.infra.domain.entity;

/**
 * @Description 消息队列记录检查状态枚举类
 */
public enum MessageQueueCheckStatusEnum {

    //未检查
    UNCHECK("uncheck"),
    //已检查
    CHECKED("checked");

    private final String status;

    MessageQueueCheckStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
