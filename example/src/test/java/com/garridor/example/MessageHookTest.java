/*
 * Sends messages through ExampleRun and polls the service's message_queue_record table until the
 * producer and consumer rows for that message id have the expected status and retry count. The
 * three hook beans are autowired so the demote test can set their flag directly. Each test
 * instance gets a fresh trace id.
 */
package com.garridor.example;

import static org.assertj.core.api.Assertions.assertThat;

import com.garridor.infra.message.GarridorMQConsumerHook;
import com.garridor.infra.message.GarridorMQProducerHook;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The library's RocketMQ hooks in the host: sends and consumptions recorded in the service.
 */
class MessageHookTest extends HostTestBase {

    @Autowired
    private ExampleRun exampleRun;

    @Autowired
    private GarridorMQProducerHook producerHook;

    @Autowired
    private GarridorMQConsumerHook.GarridorMQConsumerBeforeHook beforeHook;

    @Autowired
    private GarridorMQConsumerHook.GarridorMQConsumerAfterHook afterHook;

    private final String traceId = UUID.randomUUID().toString().replace("-", "");

    /**
     * Builds an expected row keyed by column name; retry_num is null for the producer row.
     */
    private static Map<String, Object> record(String kind, String status, Integer retryNum) {
        Map<String, Object> record = new HashMap<>();
        record.put("kind", kind);
        record.put("status", status);
        record.put("retry_num", retryNum);
        return record;
    }

    @SafeVarargs
    private List<Map<String, Object>> awaitRecords(String messageId, Map<String, Object>... expected) throws InterruptedException {
        // Polls until the rows equal the expected list in order; records sorts by kind desc, so
        // "producer" comes before "consumer". If they never match, the last read is returned and
        // containsExactly reports the difference.
        return await(() -> records(messageId), List.of(expected)::equals);
    }

    @Test
    void tracedSendAndConsumptionAreRecorded() throws Exception {
        String messageId = exampleRun.send(traceId, "created", "{\"order\":1}").getMsgId();

        assertThat(awaitRecords(messageId, record("producer", "consumption_success", null), record("consumer", "consumption_success", 0)))
                .containsExactly(record("producer", "consumption_success", null), record("consumer", "consumption_success", 0));
        assertThat(serviceDb.queryForList("select trace_id from message_queue_record where message_id = ?", String.class, messageId))
                .containsOnly(traceId);
    }

    @Test
    void failedConsumptionIsMarkedAndItsRedeliveryNotRecordedAgain() throws Exception {
        // With the "retry" tag, consume returns RECONSUME_LATER on the first delivery, so both
        // rows first read consumption_fail with retry 0. On the redelivery the reconsume count is
        // 1: the before hook skips the export, and the after hook updates the same rows to success
        // with retry_num 1.
        String messageId = exampleRun.send(traceId, "retry", "{\"order\":2}").getMsgId();

        assertThat(awaitRecords(messageId, record("producer", "consumption_fail", null), record("consumer", "consumption_fail", 0)))
                .containsExactly(record("producer", "consumption_fail", null), record("consumer", "consumption_fail", 0));
        // delivered again about ten seconds later
        assertThat(awaitRecords(messageId, record("producer", "consumption_success", null), record("consumer", "consumption_success", 1)))
                .containsExactly(record("producer", "consumption_success", null), record("consumer", "consumption_success", 1));
    }

    @Test
    void sendWithoutOrWithZeroTraceIdIsNotRecorded() throws Exception {
        String untraced = exampleRun.send(null, "created", "{\"order\":3}").getMsgId();
        String zero = exampleRun.send("00000000000000000000000000000000", "created", "{\"order\":4}").getMsgId();
        // The traced message is sent last, so once its rows appear, rows for the two earlier sends
        // would already have been written; only then are their empty results meaningful.
        String traced = exampleRun.send(traceId, "created", "{\"order\":5}").getMsgId();

        // the traced message sent last is recorded once the others would have been
        assertThat(awaitRecords(traced, record("producer", "consumption_success", null), record("consumer", "consumption_success", 0)))
                .containsExactly(record("producer", "consumption_success", null), record("consumer", "consumption_success", 0));
        assertThat(records(untraced)).isEmpty();
        assertThat(records(zero)).isEmpty();
    }

    @Test
    void demotedHooksRecordNothing() throws Exception {
        setDemote(true);
        try {
            String messageId = exampleRun.send(traceId, "created", "{\"order\":6}").getMsgId();
            // With no row to wait for, a fixed wait stands in for the time a record would take to
            // appear.
            TimeUnit.SECONDS.sleep(3);
            assertThat(records(messageId)).isEmpty();
        } finally {
            // Restored in finally so later tests in the same context still record.
            setDemote(false);
        }
    }

    /**
     * As a refresh of infra.message.hook.demote from Nacos sets it.
     */
    private void setDemote(boolean demote) {
        for (Object hook : new Object[]{producerHook, beforeHook, afterHook}) {
            // Sets the private flag on each hook; the consumer hooks read it again for every
            // message, so the change applies at once.
            ReflectionTestUtils.setField(hook, "messageHookDemote", demote);
        }
    }
}
