/*
 * Sends and receives through RocketMQService against a running name server and broker, using a
 * fresh topic per test. The service works on topics prefixed with garridor-infra-, so each test
 * creates the broker topic under that prefixed name before registering a listener. The listener
 * callback's boolean controls redelivery: returning false has the message delivered again, as the
 * retry test shows.
 */
package com.garridor.infra;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.garridor.infra.infrastructure.common.exception.ErrorException;
import com.garridor.infra.infrastructure.service.rocketmq.RocketMQService;
import com.garridor.infra.infrastructure.vo.rocketmq.TopicOffset;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import local.rocketmq.LocalRocketMQ;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.common.ServiceState;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * RocketMQService against the real name server and broker, as the service builds the bean.
 */
class RocketMQTest extends ServiceTestBase {

    @Autowired
    private RocketMQService rocketMQService;

    /**
     * Eight UUID characters give a short topic name that differs for each test instance.
     */
    private final String topic = "test-" + UUID.randomUUID().toString().substring(0, 8);

    private void listen(BlockingQueue<String> received, Predicate<String> predicate) {
        LocalRocketMQ.createTopic("garridor-infra-" + topic);
        // The callback queues the body first and then returns the predicate's answer. add on an
        // unbounded LinkedBlockingQueue returns true, so the predicate alone decides the result.
        rocketMQService.listener(topic, "group-" + topic, null, body -> received.add(body) && predicate.test(body));
    }

    @Test
    void sentMessageReachesListenerAndMovesOffsets() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        listen(received, body -> true);

        assertThat(rocketMQService.send(topic, "created", "hello")).isTrue();
        assertThat(received.poll(30, TimeUnit.SECONDS)).isEqualTo("hello");

        TopicOffset offset = null;
        // Offsets are polled once a second for up to 30 seconds until the read offset reaches 1,
        // because the read offset can lag behind delivery.
        for (int i = 0; i < 30 && (offset == null || offset.getReadOffset() < 1); i++) {
            TimeUnit.SECONDS.sleep(1);
            offset = rocketMQService.getOffset(topic);
        }
        assertThat(offset.getTopic()).isEqualTo("garridor-infra-" + topic);
        // One message on a new topic gives max offset 1, and read offset 1 once it has been
        // consumed.
        assertThat(offset.getMaxOffset()).isEqualTo(1);
        assertThat(offset.getReadOffset()).isEqualTo(1);
    }

    @Test
    void refusedMessageIsDeliveredAgain() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        AtomicInteger deliveries = new AtomicInteger();
        // The first delivery makes the count 1, so the callback returns false. Later deliveries
        // return true, so the body must be queued twice.
        listen(received, body -> deliveries.incrementAndGet() > 1);

        rocketMQService.send(topic, "retry me");

        assertThat(received.poll(30, TimeUnit.SECONDS)).isEqualTo("retry me");
        // The longer wait leaves room for the delay before the refused message is delivered again.
        assertThat(received.poll(60, TimeUnit.SECONDS)).isEqualTo("retry me");
    }

    @Test
    void emptyBodyAndEmptyTopic() {
        // An empty body makes send return false, while an empty topic throws ErrorException.
        assertThat(rocketMQService.send(topic, "")).isFalse();
        assertThatThrownBy(() -> rocketMQService.send("", "body")).isInstanceOf(ErrorException.class);
    }

    @Test
    void shutdownStopsConsumers() {
        listen(new LinkedBlockingQueue<>(), body -> true);

        rocketMQService.shutdown();

        @SuppressWarnings("unchecked")
        Map<String, DefaultMQPushConsumer> consumers = (Map<String, DefaultMQPushConsumer>) ReflectionTestUtils.getField(rocketMQService, "consumers");
        assertThat(consumers.values()).extracting(consumer -> consumer.getDefaultMQPushConsumerImpl().getServiceState())
                .containsOnly(ServiceState.SHUTDOWN_ALREADY);
    }
}
