/*
 * Maps a row of message_queue_record with Lombok accessors. Column lists its fifteen column names
 * in field order.
 */
package com.garridor.infra.infrastructure.service.mybatis.bean;

import java.util.Date;

import lombok.Data;

/**
 * Table message_queue_record.
 */
@Data
public class MessageQueueRecord {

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

    /**
     * The constants are snake_case, so traceId becomes trace_id and echoTimeout becomes
     * echo_timeout. Add a constant here whenever a field is added.
     */
    public enum Column {
        id, trace_id, topic, tags, message_id, message, kind, application_name, status, check_status, retry_num, echo_timeout,
        del_status, gmt_create, gmt_modify
    }
}
