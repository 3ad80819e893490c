package com.garridor.infra.domain.repository;

import com.garridor.common.model.PageBean;
import com.garridor.infra.domain.entity.model.MessageQueueRecordModel;
import com.garridor.infra.domain.entity.query.MessageQueueRecordQuery;

import java.util.List;

public interface IMessageQueueRecordRepository {

    int batchInsertUsageRecord(List<MessageQueueRecordModel> messageQueueRecordModels);

    List<MessageQueueRecordModel> getUsageRecordByCondition(MessageQueueRecordQuery example);

    int updateRecordCheckStatusById(Long id,String newStatus);

    /**
     * Status changes set the new status on every matching record; the int result is the affected
     * row count.
     */
    int updateRecordStatusByMessageId(String retryTimes, String kind, String messageId, String appName, String status);

    String getTraceIdByMessageId(String messageId, String kind);

    int updateConsumerRecordRetryTimesByTraceId(String traceId, String messageId, String appName, String retryTimes);

    int updateRecordStatusByTraceIdAndTopic(String traceId, String kind, String topic, String tags, String status);

    long countRecordByExample(MessageQueueRecordQuery query);

    PageBean<MessageQueueRecordModel> queryPageRecord(MessageQueueRecordQuery query);

    /**
     * Counts not-deleted records for one trace, kind, topic and tags.
     */
    int countRecordByTraceAndKind(String traceId,String kind,String topic,String tags);
}
