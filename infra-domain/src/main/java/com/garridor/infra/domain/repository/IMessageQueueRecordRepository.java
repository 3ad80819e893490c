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
     * Status changes take the expected old status as well as the new one; the int result is the
     * affected row count.
     */
    int updateRecordStatusByMessageId(String messageId, String topic, String consumerGroup, String oldStatus, String newStatus);

    String getTraceIdByMessageId(String messageId, String topic);

    int updateConsumerRecordRetryTimesByTraceId(String traceId, String topic, String consumerGroup, String reconsumeTimes);

    int updateRecordStatusByTraceIdAndTopic(String traceId, String topic, String consumerGroup, String oldStatus, String newStatus);

    long countRecordByExample(MessageQueueRecordQuery query);

    PageBean<MessageQueueRecordModel> queryPageRecord(MessageQueueRecordQuery query);

    /**
     * Counts not-deleted records for one trace, kind, topic and tags.
     */
    int countRecordByTraceAndKind(String traceId,String kind,String topic,String tags);
}
