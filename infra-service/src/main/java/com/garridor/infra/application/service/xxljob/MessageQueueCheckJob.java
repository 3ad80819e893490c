/*
 * Runs as a SchedulerX processor that looks for producer records that still have no consumer
 * record. It queries non-deleted producer records in SEND status that are still UNCHECK, created
 * within the last hour, with the current time passed as the echoTimeout bound. It logs each record
 * that has no consumer record with the same trace, topic and tags, then marks it CHECKED. Records
 * are fetched 500 per page. Each page is checked in parallel on a shared business thread pool, and
 * the loop waits for the whole page plus a 2-second pause before fetching the next one. One query
 * object is reused and only its page number changes between pages.
 */
package com.garridor.infra.application.service.xxljob;

import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.schedulerx.worker.domain.JobContext;
import com.alibaba.schedulerx.worker.processor.JavaProcessor;
import com.alibaba.schedulerx.worker.processor.ProcessResult;
import com.google.common.base.Stopwatch;
import com.garridor.infra.domain.entity.DelEnum;
import com.garridor.infra.domain.entity.MessageQueueCheckStatusEnum;
import com.garridor.infra.domain.entity.MessageQueueKindEnum;
import com.garridor.infra.domain.entity.MessageQueueStatusEnum;
import com.garridor.infra.domain.entity.model.MessageQueueRecordModel;
import com.garridor.infra.domain.entity.query.MessageQueueRecordQuery;
import com.garridor.infra.domain.repository.IMessageQueueRecordRepository;
import com.garridor.infra.infrastructure.common.thread.BizThreadPool;
import com.garridor.infra.infrastructure.vo.common.MessageQueueProperties;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 定时检查在规定时间未返回的任务,将任务标记为已检查
 */
@Component
public class MessageQueueCheckJob extends JavaProcessor {

    private final static Logger log = LoggerFactory.getLogger(MessageQueueCheckJob.class);

    @Resource
    private IMessageQueueRecordRepository messageQueueRecordRepository;
    @Resource
    private MessageQueueProperties messageQueueProperties;

    @Override
    public ProcessResult process(JobContext context)throws Exception {
        log.info("MessageQueueCheckJob收到任务的触发通知...");
        Stopwatch stopwatch = Stopwatch.createStarted();
        MessageQueueRecordQuery messageQueueRecordQuery = new MessageQueueRecordQuery();
        messageQueueRecordQuery.setDelStatus(DelEnum.NORMAL.getCode());
        Calendar calendar = Calendar.getInstance();
        Date currentDate = calendar.getTime();
        // The window runs from one hour before now to now; older records that were never checked
        // fall outside it.
        calendar.add(Calendar.HOUR_OF_DAY, -1);
        Date oneHourAgo = calendar.getTime();// 查询1小时内的记录
        messageQueueRecordQuery.setStatus(MessageQueueStatusEnum.SEND.getCode());
        messageQueueRecordQuery.setKind(MessageQueueKindEnum.PRODUCER.getCode());
        messageQueueRecordQuery.setCheckStatus(MessageQueueCheckStatusEnum.UNCHECK.getStatus());
        messageQueueRecordQuery.setStartTime(oneHourAgo);
        messageQueueRecordQuery.setEndTime(currentDate);
        messageQueueRecordQuery.setEchoTimeout(currentDate);
        long totalNum = messageQueueRecordRepository.countRecordByExample(messageQueueRecordQuery);
        // Nothing matched, so the job ends successfully without using the thread pool.
        if (totalNum <= 0) {
            return new ProcessResult(true);
        }
        int pageSize = 500;
        // Ceiling division: 1001 records give 1001/500 = 2 plus 1 for the remainder, so 3 pages;
        // exactly 1000 gives 2.
        int totalPage = (int) (totalNum / pageSize + (totalNum % pageSize == 0 ? 0 : 1));
        // The pool is a shared static one, so it is used here and never shut down.
        ExecutorService executorService = BizThreadPool.BRUSH_MESSAGE_QUEUE_CHECK_TASK_EVENT;
        CompletionService<String> completionService = new ExecutorCompletionService<>(executorService);
        for (int i = 0; i < totalPage; i++) {
            int currentPage = i + 1;
            messageQueueRecordQuery.setPage(currentPage);
            messageQueueRecordQuery.setPageSize(pageSize);
            // An empty page creates no latch and gets no pause, so the loop moves straight on.
            List<MessageQueueRecordModel> messageQueueRecordModels = messageQueueRecordRepository.queryPageRecord(messageQueueRecordQuery).getResultObj();
            if (CollectionUtil.isEmpty(messageQueueRecordModels)) {
                continue;
            }
            log.info("总共是totalNum={}条 总页数是totalPage={} 每页大小大小为={} 正在处理第currentPage={}页 ", totalNum, totalPage, pageSize, currentPage);
            // The latch is sized to this page, so await returns only after every record's task has
            // counted down.
            CountDownLatch countDownLatch = new CountDownLatch(messageQueueRecordModels.size());
            messageQueueRecordModels.forEach(messageQueueRecordModel -> completionService.submit(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    // The finally block counts down even on early returns and exceptions; without
                    // it await would block forever.
                    try {
                        // 忽略监控的应用,topic,tag
                        boolean isExclude = messageQueueProperties.isExclude(messageQueueRecordModel.getApplicationName(), messageQueueRecordModel.getTopic(), messageQueueRecordModel.getTags());
                        if (isExclude) {
                            return "";
                        }

                        // 判断是否未消费
                        int consumerNum = messageQueueRecordRepository.countRecordByTraceAndKind(messageQueueRecordModel.getTraceId(), MessageQueueKindEnum.CONSUMER.getCode(),
                                messageQueueRecordModel.getTopic(), messageQueueRecordModel.getTags());
                        // A consumer record of the same trace, topic and tags counts as consumed. Only
                        // records with none are logged and have their check status updated.
                        if (consumerNum > 0) {
                            return "";
                        }
                        log.warn("消息超时未返回任务,appName={}、topic={}、tag={}、messageId={}", messageQueueRecordModel.getApplicationName(),
                                messageQueueRecordModel.getTopic(), messageQueueRecordModel.getTags(), messageQueueRecordModel.getMessageId());

                        // 更新状态
                        messageQueueRecordRepository.updateRecordCheckStatusById(messageQueueRecordModel.getId(), MessageQueueCheckStatusEnum.CHECKED.getStatus());
                    } catch (Exception exception){
                        // A failed record is logged and skipped. It stays UNCHECK and can be
                        // retried on a later run while it is still inside the one-hour window.
                        log.info("定时检查消息超时未返回任务出错了不予执行messageQueueRecordModel={}", messageQueueRecordModel, exception);
                    } finally {
                        countDownLatch.countDown();
                    }
                    return "";
                }
            }));
            try {
                // await has no timeout. The 2-second sleep paces the pages and runs after the last
                // page too, so 3 pages add 6 seconds.
                countDownLatch.await();
                TimeUnit.SECONDS.sleep(2);
            } catch (Exception exception){
                // An interrupted wait is only logged, and the loop moves on to the next page.
                log.info("MessageQueueCheckJob在countDownLatch等待时出错了", exception);
            }
        }
        log.info("定时检查消息超时未返回任务执行结束了...耗时时间为stopwatch={}", stopwatch.stop());
        // Success is reported whatever happened to individual records.
        return new ProcessResult(true);
    }
}
