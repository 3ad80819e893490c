/*
 * Records message-queue messages in the database through a MyBatis mapper and lists, counts, pages
 * and updates them. Inserts go through convertRecordMsg, which stamps the creation and
 * modification times and sets the NORMAL deletion status and the UNCHECK check status. Updates
 * build a bean holding only the fields to change plus a fresh modification time and apply it with
 * updateByExampleSelective. The list, count and page queries share the example helper, which,
 * given a query, limits matches to NORMAL rows and adds a filter for each query field that is set.
 */
package com.garridor.infra.infrastructure.repository;

import com.garridor.common.model.PageBean;
import com.garridor.common.util.AssertsUtil;
import com.garridor.common.util.BeanUtil;
import com.garridor.infra.domain.entity.DelEnum;
import com.garridor.infra.domain.entity.MessageQueueCheckStatusEnum;
import com.garridor.infra.domain.entity.model.MessageQueueRecordModel;
import com.garridor.infra.domain.entity.query.MessageQueueRecordQuery;
import com.garridor.infra.domain.repository.IMessageQueueRecordRepository;
import com.garridor.infra.infrastructure.service.mybatis.bean.MessageQueueRecord;
import com.garridor.infra.infrastructure.service.mybatis.bean.MessageQueueRecordExample;
import com.garridor.infra.infrastructure.service.mybatis.mapper.MessageQueueRecordMapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

@Service
public class MessageQueueRecordRepository implements IMessageQueueRecordRepository {

    private static final Logger log = LoggerFactory.getLogger(MessageQueueRecordRepository.class);

    @Resource
    private TransactionTemplate transactionTemplate;

    @Resource
    private MessageQueueRecordMapper messageQueueRecordMapper;

    @Override
    public int batchInsertUsageRecord(List<MessageQueueRecordModel> messageQueueRecordModels) {
        // Empty input returns 0 without a database call. The second check guards the converted
        // list the same way.
        if (CollectionUtils.isEmpty(messageQueueRecordModels)) {
            return 0;
        }
        List<MessageQueueRecord> messageQueueRecords = convertRecordMsgList(messageQueueRecordModels);
        if (CollectionUtils.isEmpty(messageQueueRecords)) {
            return 0;
        }
        return messageQueueRecordMapper.batchInsert(messageQueueRecords);
    }

    @Override
    public List<MessageQueueRecordModel> getUsageRecordByCondition(MessageQueueRecordQuery messageQueueRecordQuery) {
        MessageQueueRecordExample example = new MessageQueueRecordExample();
        // A null query adds no criteria, so the example matches every row, deleted ones included.
        example(example, messageQueueRecordQuery);
        List<MessageQueueRecord> messageQueueRecords = messageQueueRecordMapper.selectByExample(example);
        // With no matches the caller gets a new empty list, not null.
        if (CollectionUtils.isEmpty(messageQueueRecords)) {
            return new ArrayList<>();
        }
        return convertRecordModelList(messageQueueRecords);
    }

    @Override
    public int updateRecordCheckStatusById(Long id, String checkStatus) {
        // A null id updates nothing and returns 0 without a query.
        if (Objects.isNull(id)) {
            return 0;
        }
        MessageQueueRecord messageQueueRecord = new MessageQueueRecord();
        // Only gmtModify and checkStatus are set on the bean, so the selective update changes just
        // those columns on the row with this id.
        messageQueueRecord.setGmtModify(new Date());
        messageQueueRecord.setCheckStatus(checkStatus);
        MessageQueueRecordExample example = new MessageQueueRecordExample();
        example.createCriteria()
                .andIdEqualTo(id);
        return messageQueueRecordMapper.updateByExampleSelective(messageQueueRecord, example);
    }

    @Override
    public int updateRecordStatusByMessageId(String retryTimes, String kind, String messageId, String appName, String status) {

        // retryTimes may be null, but the other four arguments must all be non-null, or 0 is
        // returned without an update.
        if (Objects.isNull(kind) || Objects.isNull(messageId) || Objects.isNull(appName) || Objects.isNull(status)) {
            return 0;
        }

        MessageQueueRecord messageQueueRecord = new MessageQueueRecord();
        messageQueueRecord.setGmtModify(new Date());
        messageQueueRecord.setStatus(status);
        // A null or blank retryTimes writes 0. Otherwise the value is parsed with parseInt, which
        // throws NumberFormatException for text such as "x". The retry count is therefore
        // overwritten on every update.
        messageQueueRecord.setRetryNum(StringUtils.isBlank(retryTimes) ? 0 : Integer.parseInt(retryTimes));

        MessageQueueRecordExample example = new MessageQueueRecordExample();
        // Matches by kind, message id and application name, whatever the row's deletion status.
        example.createCriteria()
                .andKindEqualTo(kind)
                .andMessageIdEqualTo(messageId)
                .andApplicationNameEqualTo(appName);

        return messageQueueRecordMapper.updateByExampleSelective(messageQueueRecord, example);
    }

    @Override
    public String getTraceIdByMessageId(String messageId, String kind) {

        if (Objects.isNull(messageId) || Objects.isNull(kind)) {
            return null;
        }

        MessageQueueRecordExample example = new MessageQueueRecordExample();
        example.createCriteria()
                .andKindEqualTo(kind)
                .andMessageIdEqualTo(messageId)
                .andDelStatusEqualTo(DelEnum.NORMAL.getCode());
        // Only non-deleted rows are considered, and the trace id of the first one is returned.
        // With no match, or with a null argument, the result is null.
        List<MessageQueueRecord> messageQueueRecords = messageQueueRecordMapper.selectByExample(example);
        if (CollectionUtils.isEmpty(messageQueueRecords)) {
            return null;
        }
        return messageQueueRecords.get(0).getTraceId();
    }

    @Override
    public int updateConsumerRecordRetryTimesByTraceId(String traceId, String messageId, String appName, String retryTimes) {

        if (Objects.isNull(traceId) || Objects.isNull(messageId) || Objects.isNull(appName) || Objects.isNull(retryTimes)) {
            return 0;
        }
        MessageQueueRecord messageQueueRecord = new MessageQueueRecord();
        messageQueueRecord.setGmtModify(new Date());
        // Integer.valueOf throws on non-numeric text. Unlike updateRecordStatusByMessageId, a
        // blank value is not mapped to 0 here.
        messageQueueRecord.setRetryNum(Integer.valueOf(retryTimes));
        MessageQueueRecordExample example = new MessageQueueRecordExample();
        example.createCriteria()
                .andTraceIdEqualTo(traceId)
                .andMessageIdEqualTo(messageId)
                .andApplicationNameEqualTo(appName);
        return messageQueueRecordMapper.updateByExampleSelective(messageQueueRecord, example);
    }

    @Override
    public int updateRecordStatusByTraceIdAndTopic(String traceId, String kind, String topic, String tags, String status) {

        if (Objects.isNull(traceId) || Objects.isNull(kind) || Objects.isNull(topic) || Objects.isNull(tags) || Objects.isNull(status)) {
            return 0;
        }

        MessageQueueRecord messageQueueRecord = new MessageQueueRecord();
        messageQueueRecord.setGmtModify(new Date());
        // Only the status and the modification time change, on every row matching trace id, kind,
        // topic and tags.
        messageQueueRecord.setStatus(status);
        MessageQueueRecordExample example = new MessageQueueRecordExample();
        example.createCriteria()
                .andTraceIdEqualTo(traceId)
                .andKindEqualTo(kind)
                .andTopicEqualTo(topic)
                .andTagsEqualTo(tags);
        return messageQueueRecordMapper.updateByExampleSelective(messageQueueRecord, example);
    }

    @Override
    public long countRecordByExample(MessageQueueRecordQuery messageQueueRecordQuery) {
        AssertsUtil.isNull(messageQueueRecordQuery, -1, "messageQueueRecordQuery is null");
        MessageQueueRecordExample messageQueueRecordExample = new MessageQueueRecordExample();
        // Uses the same filters as getUsageRecordByCondition, so the count matches what that list
        // query returns.
        example(messageQueueRecordExample, messageQueueRecordQuery);
        return messageQueueRecordMapper.countByExample(messageQueueRecordExample);
    }

    @Override
    public PageBean<MessageQueueRecordModel> queryPageRecord(MessageQueueRecordQuery messageQueueRecordQuery) {
        MessageQueueRecordExample messageQueueRecordExample = new MessageQueueRecordExample();
        example(messageQueueRecordExample, messageQueueRecordQuery);
        // Sorting by creation time ascending makes each page run from the oldest matching records.
        messageQueueRecordExample.setOrderByClause("gmt_create asc");
        // Counts before selecting. A zero count returns the page bean with no result list and
        // skips the select entirely.
        Long total = messageQueueRecordMapper.countByExample(messageQueueRecordExample);
        // A null count from the mapper is treated as 0.
        total = Objects.isNull(total) ? 0 : total;
        PageBean<MessageQueueRecordModel> pageBean = new PageBean<>(messageQueueRecordQuery.getPage(), messageQueueRecordQuery.getPageSize(), total.intValue());
        if (total <= 0) {
            return pageBean;
        }
        // Paging is applied to the same example only after the count. The total covers all
        // matches, while the select returns only the requested page.
        messageQueueRecordExample.page(messageQueueRecordQuery.getPage(),messageQueueRecordQuery.getPageSize());
        List<MessageQueueRecord> messageQueueRecords = messageQueueRecordMapper.selectByExample(messageQueueRecordExample);
        if (CollectionUtils.isEmpty(messageQueueRecords)) {
            return pageBean;
        }
        List<MessageQueueRecordModel> messageQueueRecordModels = convertRecordModelList(messageQueueRecords);
        // The result list is set only when the select found rows, so an empty page carries no
        // list.
        pageBean.setResultObj(messageQueueRecordModels);
        return pageBean;
    }

    @Override
    public int countRecordByTraceAndKind(String traceId, String kind, String topic, String tags) {
        log.info("countRecordByTraceAndKind traceId:{}, kind:{}, topic:{}, tags:{}", traceId, kind, topic, tags);
        // An empty traceId or kind returns 0. topic and tags go into the criteria as given.
        if (StringUtils.isEmpty(traceId) || StringUtils.isEmpty(kind)) {
            return 0;
        }
        MessageQueueRecordExample messageQueueRecordExample = new MessageQueueRecordExample();
        messageQueueRecordExample.createCriteria()
                .andTraceIdEqualTo(traceId)
                .andKindEqualTo(kind)
                .andTopicEqualTo(topic)
                .andTagsEqualTo(tags)
                .andDelStatusEqualTo(DelEnum.NORMAL.getCode());
        Long sum = messageQueueRecordMapper.countByExample(messageQueueRecordExample);
        // A null count becomes 0 before narrowing to int.
        return Optional.ofNullable(sum).orElse(0L).intValue();
    }

    private MessageQueueRecordModel convertModel(MessageQueueRecord messageQueueRecord) {
        MessageQueueRecordModel messageQueueRecordModel = new MessageQueueRecordModel();
        BeanUtil.copyProperties(messageQueueRecord, messageQueueRecordModel);
        return messageQueueRecordModel;
    }

    /**
     * Converts each record in order. A null or empty input gives an empty list.
     */
    private List<MessageQueueRecordModel> convertRecordModelList(List<MessageQueueRecord> messageQueueRecords) {
        List<MessageQueueRecordModel> messageQueueRecordModels = new ArrayList<>();
        if (CollectionUtils.isEmpty(messageQueueRecords)) {
            return messageQueueRecordModels;
        }
        for (MessageQueueRecord messageQueueRecord : messageQueueRecords) {
            messageQueueRecordModels.add(convertModel(messageQueueRecord));
        }
        return messageQueueRecordModels;
    }

    /**
     * Adds criteria to the given example in place. If either argument is null, it returns without
     * adding any criteria.
     */
    private void example(MessageQueueRecordExample example, MessageQueueRecordQuery messageQueueRecordQuery) {
        if (Objects.isNull(example) || Objects.isNull(messageQueueRecordQuery)) {
            return;
        }
        MessageQueueRecordExample.Criteria criteria = example.createCriteria();
        // The NORMAL deletion filter goes in first, so every query built here excludes deleted
        // rows.
        criteria.andDelStatusEqualTo(DelEnum.NORMAL.getCode());
        if (StringUtils.isNotBlank(messageQueueRecordQuery.getCheckStatus())) {
            criteria.andCheckStatusEqualTo(messageQueueRecordQuery.getCheckStatus());
        }
        if (StringUtils.isNotBlank(messageQueueRecordQuery.getKind())) {
            criteria.andKindEqualTo(messageQueueRecordQuery.getKind());
        }
        if (StringUtils.isNotBlank(messageQueueRecordQuery.getStatus())){
            criteria.andStatusEqualTo(messageQueueRecordQuery.getStatus());
        }
        // The creation-time range is applied only when both bounds are set, and one bound alone is
        // ignored. BETWEEN includes both ends.
        if (Objects.nonNull(messageQueueRecordQuery.getStartTime()) && Objects.nonNull(messageQueueRecordQuery.getEndTime())) {
            criteria.andGmtCreateBetween(messageQueueRecordQuery.getStartTime(), messageQueueRecordQuery.getEndTime());
        }
        if (Objects.nonNull(messageQueueRecordQuery.getEchoTimeout())) {
            // The echo-timeout filter is a strict less-than comparison.
            criteria.andEchoTimeoutLessThan(messageQueueRecordQuery.getEchoTimeout());
        }
    }

    private List<MessageQueueRecord> convertRecordMsgList(List<MessageQueueRecordModel> messageQueueRecordModels) {
        List<MessageQueueRecord> messageQueueRecords = new ArrayList<>();
        if (CollectionUtils.isEmpty(messageQueueRecordModels)) {
            return messageQueueRecords;
        }
        for (MessageQueueRecordModel messageQueueRecordModel : messageQueueRecordModels) {
            messageQueueRecords.add(convertRecordMsg(messageQueueRecordModel));
        }
        return messageQueueRecords;
    }

    /**
     * The copied model values for gmtCreate, gmtModify, delStatus and checkStatus are replaced
     * here. Callers cannot set these through the model; every inserted record starts as current,
     * NORMAL and UNCHECK.
     */
    private MessageQueueRecord convertRecordMsg(MessageQueueRecordModel messageQueueRecordModel) {
        MessageQueueRecord messageQueueRecord = new MessageQueueRecord();
        BeanUtil.copyProperties(messageQueueRecordModel, messageQueueRecord);
        messageQueueRecord.setGmtCreate(new Date());
        messageQueueRecord.setGmtModify(new Date());
        messageQueueRecord.setDelStatus(DelEnum.NORMAL.getCode());
        messageQueueRecord.setCheckStatus(MessageQueueCheckStatusEnum.UNCHECK.getStatus());
        return messageQueueRecord;
    }
}
