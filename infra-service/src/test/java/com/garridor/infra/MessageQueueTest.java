/*
 * Drives MessageQueueFacade and MessageQueueCheckJob and inspects message_queue_record with
 * jdbcTemplate. Check rules are set at runtime as JSON through the shared MessageQueueProperties
 * bean and reset after each test. Producer and consumer records share a trace id and message id,
 * and the tests show that consumer exports and status updates also move the matching producer
 * record. The check job runs against rows inserted directly, with chosen echo_timeout values.
 */
package com.garridor.infra;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

import com.alibaba.schedulerx.common.domain.InstanceStatus;
import com.alibaba.schedulerx.worker.domain.JobContext;
import com.garridor.infra.application.service.xxljob.MessageQueueCheckJob;
import com.garridor.infra.facade.MessageQueueFacade;
import com.garridor.infra.facade.request.MessageQueueRequest;
import com.garridor.infra.infrastructure.vo.common.MessageQueueProperties;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Message-queue records: export, the consumer's status and retry updates, and the timeout check.
 */
class MessageQueueTest extends ServiceTestBase {

    @Autowired
    private MessageQueueFacade messageQueueFacade;

    @Autowired
    private MessageQueueProperties messageQueueProperties;

    @Autowired
    private MessageQueueCheckJob messageQueueCheckJob;

    /**
     * A random trace id per test instance, from which messageId is derived, so both pick out only
     * this test's rows.
     */
    private final String traceId = UUID.randomUUID().toString();

    private final String messageId = "m-" + traceId;

    @AfterEach
    void resetRule() {
        // The rule lives in a shared bean. Without resetting it to {}, an exclusion or timeout
        // rule set by one test would affect later tests.
        messageQueueProperties.setMessageQueueCheckRuleStr("{}");
    }

    private MessageQueueRequest request(String kind) {
        MessageQueueRequest request = new MessageQueueRequest();
        request.setTraceId(traceId);
        request.setTopic("order");
        request.setTags("created");
        request.setMessageId(messageId);
        request.setMessage("{\"id\":1}");
        request.setKind(kind);
        request.setApplicationName("order");
        return request;
    }

    private Map<String, Object> row(String kind) {
        // queryForMap requires exactly one matching row, so each test may store at most one record
        // per kind under its trace id.
        return jdbcTemplate.queryForMap("select * from message_queue_record where trace_id = ? and kind = ?", traceId, kind);
    }

    @Test
    void consumerReportMovesProducerToInConsumption() {
        assertThat(messageQueueFacade.export(request("producer")).getData()).isTrue();
        assertThat(messageQueueFacade.export(request("consumer")).getData()).isTrue();

        // Exporting the consumer record also moves the existing producer record to in_consumption.
        assertThat(row("producer").get("status")).isEqualTo("in_consumption");
        assertThat(row("consumer").get("status")).isEqualTo("in_consumption");
    }

    @Test
    void excludedTopicStoresNothing() {
        // The rule sits under application name order and excludes topic order with tag created.
        // Export therefore still answers true but writes no row.
        messageQueueProperties.setMessageQueueCheckRuleStr("{\"order\":{\"excludes\":[{\"topic\":\"order\",\"tags\":\"created\"}]}}");

        assertThat(messageQueueFacade.export(request("producer")).getData()).isTrue();

        assertThat(jdbcTemplate.queryForObject("select count(*) from message_queue_record where trace_id = ?", Integer.class, traceId)).isZero();
    }

    @Test
    void echoTimeoutFollowsRuleElseFiveMinutes() {
        messageQueueFacade.export(request("producer"));
        // With no timeout rule, echo_timeout is about 300 seconds after gmt_create. The
        // five-second tolerance absorbs the time between the two stamps.
        assertThat(echoTimeoutSeconds()).isCloseTo(300, within(5L));

        // The first producer row is deleted so that row("producer") finds only the record from the
        // second export.
        jdbcTemplate.update("delete from message_queue_record where trace_id = ?", traceId);
        messageQueueProperties.setMessageQueueCheckRuleStr(
                "{\"order\":{\"messageQueueRuleTimeOutConfigBeans\":[{\"topic\":\"order\",\"tags\":\"created\",\"timeOut\":30}]}}");
        messageQueueFacade.export(request("producer"));
        // A rule timeOut of 30 gives a gap of about 30 seconds, so timeOut is read in seconds.
        assertThat(echoTimeoutSeconds()).isCloseTo(30, within(5L));
    }

    private long echoTimeoutSeconds() {
        Map<String, Object> row = row("producer");
        // Whole seconds between the record's creation and its echo deadline.
        return Duration.between(((LocalDateTime) row.get("gmt_create")), (LocalDateTime) row.get("echo_timeout")).getSeconds();
    }

    @Test
    void consumerStatusUpdateSetsConsumerAndProducer() {
        messageQueueFacade.export(request("producer"));
        messageQueueFacade.export(request("consumer"));

        // as the consumer after-hook calls it: retryTimes, topic, tags, messageId, applicationName, status
        assertThat(messageQueueFacade.updateConsumerRecordStatusByMessageId("2", "order", "created", messageId, "order", "consumption_fail").getData()).isTrue();

        // retryTimes arrives as the string "2" and is stored as the integer retry_num 2.
        assertThat(row("consumer")).containsEntry("status", "consumption_fail").containsEntry("retry_num", 2);
        // The producer record with the same message id takes the consumer's failure status.
        assertThat(row("producer").get("status")).isEqualTo("consumption_fail");
    }

    @Test
    void retryTimesUpdateSetsConsumerRetryCount() {
        messageQueueFacade.export(request("consumer"));

        assertThat(messageQueueFacade.updateConsumerRecordRetryTimesByTraceId(traceId, messageId, "order", "3").getData()).isTrue();

        // Only a consumer record exists here, and the string "3" becomes retry_num 3 on it.
        assertThat(row("consumer").get("retry_num")).isEqualTo(3);
    }

    private long insertProducer(String trace, LocalDateTime echoTimeout) {
        // gmt_create is set ten minutes back and echo_timeout is chosen by the caller. This places
        // a record before or after its deadline without waiting.
        jdbcTemplate.update("insert into message_queue_record (trace_id, topic, tags, message_id, kind, application_name, status, check_status, "
                        + "echo_timeout, gmt_create, gmt_modify) values (?, 'order', 'created', ?, 'producer', 'order', 'send', 'uncheck', ?, ?, ?)",
                trace, "m-" + trace, Timestamp.valueOf(echoTimeout), Timestamp.valueOf(LocalDateTime.now().minusMinutes(10)), Timestamp.valueOf(LocalDateTime.now()));
        // max(id) picks the row just inserted for this trace id.
        return jdbcTemplate.queryForObject("select max(id) from message_queue_record where trace_id = ?", Long.class, trace);
    }

    private String checkStatus(long id) {
        return jdbcTemplate.queryForObject("select check_status from message_queue_record where id = ?", String.class, id);
    }

    @Test
    void checkJobFlagsOnlyUnconsumedTimedOutProducers() throws Exception {
        LocalDateTime past = LocalDateTime.now().minusMinutes(1);
        // An echo_timeout one minute in the past makes this record due for the check.
        long unconsumed = insertProducer(traceId, past);
        String consumedTrace = UUID.randomUUID().toString();
        long consumed = insertProducer(consumedTrace, past);
        // A consumption_success consumer row with the same trace marks the second producer as
        // consumed.
        jdbcTemplate.update("insert into message_queue_record (trace_id, topic, tags, message_id, kind, application_name, status, check_status) "
                + "values (?, 'order', 'created', ?, 'consumer', 'order', 'consumption_success', 'uncheck')", consumedTrace, "m-" + consumedTrace);
        // A deadline five minutes ahead means the job must leave this record alone.
        long notTimedOut = insertProducer(UUID.randomUUID().toString(), LocalDateTime.now().plusMinutes(5));

        // An empty JobContext is enough for this job, which is expected to report SUCCESS.
        assertThat(messageQueueCheckJob.process(JobContext.newBuilder().build()).getStatus()).isEqualTo(InstanceStatus.SUCCESS);

        // Only the timed-out producer with no successful consumer becomes checked. The consumed
        // one and the not-yet-due one stay uncheck.
        assertThat(checkStatus(unconsumed)).isEqualTo("checked");
        assertThat(checkStatus(consumed)).isEqualTo("uncheck");
        assertThat(checkStatus(notTimedOut)).isEqualTo("uncheck");
    }
}
