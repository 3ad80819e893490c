/*
 * Exposes message-queue tracking operations over Dubbo, delegating storage to MessageQueueService
 * and reading filter and timeout rules from MessageQueueProperties. export filters out excluded
 * reports and computes an echo deadline. For consumer reports it first moves the producer record
 * of the same trace, topic and tags to in-consumption, then inserts the new record as UNCHECK, the
 * state MessageQueueCheckJob later scans. The status update by message id changes the consumer
 * record, then copies the same status onto the producer record found through that record's trace
 * id. Each method returns ResultUtil.success; service exceptions are not caught here.
 */
package com.garridor.infra.application.service.facade;

import com.garridor.common.util.BeanUtil;
import com.garridor.common.util.result.Result;
import com.garridor.common.util.result.ResultUtil;
import com.garridor.infra.domain.entity.MessageQueueCheckStatusEnum;
import com.garridor.infra.domain.entity.MessageQueueKindEnum;
import com.garridor.infra.domain.entity.MessageQueueStatusEnum;
import com.garridor.infra.domain.entity.model.MessageQueueRecordModel;
import com.garridor.infra.domain.service.MessageQueueService;
import com.garridor.infra.facade.MessageQueueFacade;
import com.garridor.infra.facade.request.MessageQueueRequest;
import com.garridor.infra.infrastructure.vo.common.MessageQueueProperties;
import com.garridor.infra.infrastructure.vo.common.MessageQueueRuleExcludesConfigBean;

import java.util.Calendar;
import java.util.Date;

import javax.annotation.Resource;

import org.apache.dubbo.config.annotation.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消息队列相关操作
 */
@Service
public class MessageQueueFacadeImpl implements MessageQueueFacade {

    private final static Logger log = LoggerFactory.getLogger(MessageQueueFacadeImpl.class);

    @Resource
    private MessageQueueService messageQueueService;

    @Resource
    private MessageQueueProperties messageQueueProperties;

    /**
     *  更新消费者记录的状态
     * @param retryTimes 重试次数
     * @param topic 主题
     * @param tags 标签
     * @param messageId 消息id
     * @param applicationName 应用名称
     * @param status 状态
     * @return 更新结果
     */
    @Override
    public Result<Boolean> updateConsumerRecordStatusByMessageId(String retryTimes, String topic, String tags, String messageId, String applicationName, String status) {
        log.info("updateConsumerRecordStatusByMessageId retryTimes:{}, topic:{}, messageId:{}, appName:{}, status:{}", retryTimes, topic, messageId, applicationName, status);
        // Only the consumer record is matched here, by message id and application name; topic and
        // tags are used only for the producer update below.
        Boolean result = messageQueueService.updateRecordStatusByMessageId(retryTimes, MessageQueueKindEnum.CONSUMER.getCode(), messageId, applicationName, status);
        // 同时更新 produce 的记录
        String traceId = messageQueueService.getTraceIdByMessageId(messageId, MessageQueueKindEnum.CONSUMER.getCode());
        // The producer update's outcome is not returned; the caller sees only the consumer update
        // result held in result.
        messageQueueService.updateRecordStatusByTraceIdAndTopic(traceId, MessageQueueKindEnum.PRODUCER.getCode(), topic, tags, status);
        return ResultUtil.success(result);
    }

    @Override
    public Result<Boolean> updateConsumerRecordRetryTimesByTraceId(String traceId, String messageId, String applicationName, String retryTimes) {
        log.info("updateConsumerRecordRetryTimesByTraceId traceId:{}, messageId:{}, appName:{}, retryTimes:{}", traceId, messageId, applicationName, retryTimes);
        // Passes straight through to the service; this method adds only logging and the success
        // wrapper.
        return ResultUtil.success(messageQueueService.updateConsumerRecordRetryTimesByTraceId(traceId, messageId, applicationName, retryTimes));
    }

    /**
     * 消息队列数据埋点
     * @param messageQueueRequest 上报的消息记录
     * @return 是否成功
     */
    @Override
    public Result<Boolean> export(MessageQueueRequest messageQueueRequest) {
        log.info("export messageQueueRequest:{}", messageQueueRequest);

        // 忽略监控的应用,topic,tag
        boolean isExclude = messageQueueProperties.isExclude(messageQueueRequest.getApplicationName(),
                messageQueueRequest.getTopic(), messageQueueRequest.getTags());
        // An excluded report is answered with TRUE and nothing is stored, so callers cannot tell
        // it apart from a recorded one.
        if (isExclude) {
            return ResultUtil.success(Boolean.TRUE);
        }

        // 计算指定时间的后回显
        Calendar calendar = Calendar.getInstance();
        // The deadline counts from the moment of the report. A matching rule with timeOut 30 gives
        // now plus 30 seconds; no rule, or a rule whose timeOut is null, falls back to now plus 5
        // minutes.
        MessageQueueRuleExcludesConfigBean configBean = messageQueueProperties
                .queryTimeOutConfig(messageQueueRequest.getApplicationName(), messageQueueRequest.getTopic(), messageQueueRequest.getTags());
        if (configBean != null && configBean.getTimeOut() != null) {
            calendar.add(Calendar.SECOND, configBean.getTimeOut());
        } else {
            calendar.add(Calendar.MINUTE, 5);
        }
        Date echoTimeout = calendar.getTime();

        // Any kind other than the consumer code, null included, is stored as SEND.
        String status = MessageQueueStatusEnum.SEND.getCode();
        // Calling equals on the constant keeps a null kind from throwing.
        if (MessageQueueKindEnum.CONSUMER.getCode().equals(messageQueueRequest.getKind())) {
            status = MessageQueueStatusEnum.IN_CONSUMPTION.getCode();
            // 上报消费者 将生产记录修改为 消费中
            messageQueueService.updateRecordStatusByTraceIdAndTopic(messageQueueRequest.getTraceId(),
                    MessageQueueKindEnum.PRODUCER.getCode(),
                    messageQueueRequest.getTopic(),
                    messageQueueRequest.getTags(),
                    status);
        }
        MessageQueueRecordModel messageQueueRecordModel = new MessageQueueRecordModel();
        // Status, check status and echoTimeout are set after the copy, so they override whatever
        // the request carried for those fields.
        BeanUtil.copyProperties(messageQueueRequest, messageQueueRecordModel);
        messageQueueRecordModel.setStatus(status);
        // UNCHECK together with the echo deadline is what lets the scheduled check pick this
        // record up later.
        messageQueueRecordModel.setCheckStatus(MessageQueueCheckStatusEnum.UNCHECK.getStatus());
        messageQueueRecordModel.setEchoTimeout(echoTimeout);
        messageQueueService.insertUsageRecord(messageQueueRecordModel);
        return ResultUtil.success(Boolean.TRUE);
    }

}
