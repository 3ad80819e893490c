/*
 * Lists the states a message-queue record can be in: one set by the producer when it sends, and
 * three set by the consumer while and after it handles the message. Each constant pairs a
 * lowercase code with a Chinese description.
 */
package com.garridor.infra.domain.entity;

/**
 * @Description 消息队列消息状态枚举类
 */
public enum MessageQueueStatusEnum {

    //已发送（生产端）
    SEND("send", "已发送"),
    //消费中（消费端）
    IN_CONSUMPTION("in_consumption", "消费中"),
    //消费成功（消费端）
    CONSUMPTION_SUCCESS("consumption_success", "消费成功"),
    //消费失败（消费端）
    CONSUMPTION_FAIL("consumption_fail", "消费失败");

    private final String code;

    private final String description;

    /**
     * The code is the string form of the status, and the description is a label for people to
     * read.
     */
    MessageQueueStatusEnum(String code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

}
