/*
 * Domain form of a message queue record, with the same fifteen fields as the MessageQueueRecord
 * table bean. Lombok generates the accessors.
 */
package com.garridor.infra.domain.entity.model;

import java.util.Date;

import lombok.Data;

/**
 * 消息队列记录
 */
@Data
public class MessageQueueRecordModel {

    private Long id;

    private String traceId;

    private String topic;

    private String tags;

    private String messageId;

    private String message;

    private String kind;

    private String applicationName;

    private String status;

    private String checkStatus;

    private Integer retryNum;

    private Date echoTimeout;

    private Integer delStatus;

    private Date gmtCreate;

    private Date gmtModify;
}
