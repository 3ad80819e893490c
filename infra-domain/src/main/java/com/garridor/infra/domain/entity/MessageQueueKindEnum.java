package com.garridor.infra.domain.entity;

/**
 * @Description 消息队列记录来源枚举类, code 与客户端上报的 kind 一致
 */
public enum MessageQueueKindEnum {

    //生产端
    PRODUCER("producer"),
    //消费端
    CONSUMER("consumer");

    private final String code;

    MessageQueueKindEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
