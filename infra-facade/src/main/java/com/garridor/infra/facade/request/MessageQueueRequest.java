/*
 * Its seven field names match the map keys the consumer hook sends by generic call, so renaming a
 * field drops that value.
 */
package com.garridor.infra.facade.request;

import lombok.Data;

import java.io.Serializable;

/**
 * 消息队列埋点上报, 字段与客户端 hook 的泛化调用参数一致
 */
@Data
public class MessageQueueRequest implements Serializable {

    private String traceId;

    private String topic;

    private String tags;

    private String messageId;

    private String message;

    private String kind;

    private String applicationName;
}
