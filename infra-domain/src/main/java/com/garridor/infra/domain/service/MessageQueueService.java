/*
 * Domain service over the message queue record repository. Each method passes its arguments
 * straight through, and the update methods turn the affected-row count into a Boolean that is true
 * when at least one record changed.
 */
package com.garridor.infra.domain.service;

import com.google.common.collect.Lists;
import com.garridor.infra.domain.entity.model.MessageQueueRecordModel;
import com.garridor.infra.domain.repository.IMessageQueueRecordRepository;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

/**
 * @description 消息队列相关服务
 */
@Slf4j
@Service
public class MessageQueueService {
    @Resource
    private IMessageQueueRecordRepository messageQueueRecordRepository;

    /**
     * @param messageId 通过messageId修改记录状态
     */
    public Boolean updateRecordStatusByMessageId(String retryTimes, String kind, String messageId, String appName, String status) {
        return messageQueueRecordRepository.updateRecordStatusByMessageId(retryTimes, kind, messageId, appName, status) > 0;
    }

    public String getTraceIdByMessageId(String messageId, String kind) {
        return messageQueueRecordRepository.getTraceIdByMessageId(messageId, kind);
    }

    public Boolean updateConsumerRecordRetryTimesByTraceId(String traceId, String messageId, String appName, String retryTimes) {
        return messageQueueRecordRepository.updateConsumerRecordRetryTimesByTraceId(traceId, messageId, appName, retryTimes) > 0;
    }

    public Boolean updateRecordStatusByTraceIdAndTopic(String traceId, String kind, String topic, String tags, String status) {
        return messageQueueRecordRepository.updateRecordStatusByTraceIdAndTopic(traceId, kind, topic, tags, status) > 0;
    }

    public int insertUsageRecord(MessageQueueRecordModel messageQueueRecordModel) {
        // The single record is wrapped in a one-element list so the batch insert can be reused,
        // and the repository's count is returned unchanged.
        return messageQueueRecordRepository.batchInsertUsageRecord(Lists.newArrayList(messageQueueRecordModel));
    }
}
