/*
 * Collects optional filters for listing message queue records, together with paging values.
 */
package com.garridor.infra.domain.entity.query;

import java.util.Date;

import lombok.Data;

/**
 * 消息队列记录查询条件, page 从 1 开始
 */
@Data
public class MessageQueueRecordQuery {

    private Integer delStatus;

    private String status;

    private String kind;

    private String checkStatus;

    private Date startTime;

    private Date endTime;

    private Date echoTimeout;

    /**
     * Counts from 1. Fed to BaseExample.page, page 2 with pageSize 10 gives offset 10.
     */
    private Integer page;

    private Integer pageSize;
}
