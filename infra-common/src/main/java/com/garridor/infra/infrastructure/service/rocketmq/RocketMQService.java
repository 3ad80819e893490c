/*
 * Publishes and consumes RocketMQ messages through one producer, started in the constructor, and a
 * map of push consumers keyed by topic. Every topic passed in is prefixed by finalTopic before
 * use. send publishes a string body and makes at most two attempts. listener starts a consumer
 * that hands each body to a predicate and asks for redelivery when it returns false or throws.
 * getOffset and rebalance look up the consumer that listener stored for the same topic, so
 * listener must run first, or the lookup yields null and the call fails with the wrapped error.
 */
package com.garridor.infra.infrastructure.service.rocketmq;

import static com.garridor.infra.infrastructure.common.exception.ErrorException.assertEq;
import static com.garridor.infra.infrastructure.common.exception.ErrorException.error;

import com.garridor.infra.infrastructure.vo.rocketmq.RocketProperties;
import com.garridor.infra.infrastructure.vo.rocketmq.TopicOffset;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.store.ReadOffsetType;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.message.MessageQueue;
import org.springframework.stereotype.Service;

/**
 * @description rocketmq消息服务
 */
@Service
@Slf4j
public class RocketMQService {
    /**
     * Joined to every caller topic with a hyphen, so producers and consumers here only see
     * prefixed topics.
     */
    private final String TOPIC_PREFIX = "garridor-infra";

    private final RocketProperties properties;

    private final DefaultMQProducer producer;

    /**
     * Keyed by prefixed topic; a second listener call for the same topic replaces the entry, so
     * getOffset, rebalance and shutdown then see only the newest consumer.
     */
    private final ConcurrentMap<String, DefaultMQPushConsumer> consumers = new ConcurrentHashMap<>();

    /**
     * The producer is started eagerly, and a start failure is rethrown through error, so the
     * service cannot be built without a working producer.
     */
    public RocketMQService(RocketProperties rocketProperties) {
        this.properties = rocketProperties;

        producer = new DefaultMQProducer("garridor-infra-producer");
        producer.setNamesrvAddr(rocketProperties.getEndpoints());

        try {
            producer.start();
        } catch (MQClientException e) {
            throw error("RocketMQ生产者启动失败，endpoints: " + rocketProperties.getEndpoints(), e);
        }
    }

    /**
     * Same as the three-argument send with an empty tag.
     */
    public boolean send(String topic, String body) {
        return send(topic, StringUtils.EMPTY, body);
    }

    /**
     * An empty topic is rejected through assertEq, while a null or empty body returns false
     * without sending. True means producer.send returned without throwing. Trace of the retry
     * counter: it starts at 2, so after the first failure it drops to 1 and the loop repeats, and
     * after a second failure it reaches 0 and the method returns false.
     */
    public boolean send(String topic, String tag, String body) {
        assertEq(StringUtils.isNotEmpty(topic), "Topic不能为空");

        if (StringUtils.isEmpty(body)) {
            return false;
        }

        String finalTopic = finalTopic(topic);
        AtomicInteger retry = new AtomicInteger(2);
        while (true) {
            try {
                log.info("发送RocketMQ消息, Topic: [{}]", finalTopic);
                // A null or empty tag becomes the empty string, and keys are always empty. The
                // body is encoded with the platform default charset, the same charset listener
                // uses to decode it.
                producer.send(new Message(finalTopic, Optional.ofNullable(tag).filter(StringUtils::isNotEmpty).orElse(StringUtils.EMPTY), StringUtils.EMPTY, body.getBytes()));
                return true;
            } catch (Throwable e) {
                log.error("发送RocketMQ消息失败, Topic: [{}], Msg: [{}], Retry: [{}]", finalTopic, body, retry.get(), e);
                // This one-second pause also runs after the final failed attempt, before false is
                // returned.
                LockSupport.parkNanos(Duration.ofSeconds(1).toNanos());

                if (retry.decrementAndGet() <= 0) {
                    return false;
                }
            }
        }
    }

    /**
     * consumerGroup is used without the prefix, and a null or empty subExpression becomes "*",
     * which matches every tag. Any failure while building, subscribing or starting the consumer is
     * rethrown through error, and the consumer is then not registered.
     */
    public void listener(String topic, String consumerGroup, String subExpression, Predicate<String> predicate) {
        String finalTopic = finalTopic(topic);
        String finalSubExpression = Optional.ofNullable(subExpression).filter(StringUtils::isNotEmpty).orElse("*");

        try {
            DefaultMQPushConsumer consumer = new DefaultMQPushConsumer(consumerGroup);
            consumer.setNamesrvAddr(properties.getEndpoints());

            // Five consume threads, one message per listener call, and at most six redeliveries.
            // Consumption starts from the last offset when the group has no stored offset.
            consumer.setConsumeThreadMin(5);
            consumer.setConsumeThreadMax(5);
            consumer.setConsumeMessageBatchMaxSize(1);
            consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_LAST_OFFSET);
            consumer.setMaxReconsumeTimes(6);

            consumer.subscribe(finalTopic, finalSubExpression);
            consumer.registerMessageListener((List<MessageExt> msgs, ConsumeConcurrentlyContext context) -> {
                try {
                    // With a batch size of 1 the first element is the only one. An empty list is
                    // acknowledged so that nothing is redelivered.
                    MessageExt msg = msgs.stream().findFirst().orElse(null);
                    if (Objects.isNull(msg)) {
                        return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
                    }

                    String body = new String(msg.getBody());
                    // Empty bodies are acknowledged without calling the predicate, so they are
                    // never retried.
                    if (StringUtils.isEmpty(body)) {
                        log.warn("接收到RocketMQ消息, Topic: [{}], Tags: [{}], Key: [{}], Msg: [{}]", msg.getTopic(), msg.getTags(), msg.getKeys(), "空消息");
                        return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
                    }

                    log.info("接收到RocketMQ消息, Topic: [{}], Tags: [{}], Key: [{}], Msg: [{}]", msg.getTopic(), msg.getTags(), msg.getKeys(), body);
                    // A false result requests a later redelivery, up to the six-retry limit set
                    // above.
                    return predicate.test(body) ? ConsumeConcurrentlyStatus.CONSUME_SUCCESS : ConsumeConcurrentlyStatus.RECONSUME_LATER;
                } catch (Throwable e) {
                    log.error("处理RocketMQ消息失败", e);
                    // An exception from the predicate is handled like a false result, and the
                    // message is redelivered.
                    return ConsumeConcurrentlyStatus.RECONSUME_LATER;
                }
            });

            consumer.start();

            // Stored only after start succeeds, under the prefixed topic that getOffset and
            // rebalance look up.
            consumers.put(finalTopic, consumer);
        } catch (Throwable e) {
            throw error("创建RocketMQ消费者失败, Topic: [" + finalTopic + "]", e);
        }
    }

    /**
     * Returns one entry per queue of the topic: its id, the broker's maximum offset, and the
     * group's offset read from the offset store rather than a local cache. A failure on any queue
     * aborts the whole call. Error messages use the unprefixed topic, and the result carries the
     * prefixed one.
     */
    public TopicOffset getOffset(String topic) {
        try {
            String finalTopic = finalTopic(topic);
            DefaultMQPushConsumer defaultMQPushConsumer = consumers.get(finalTopic);

            Set<MessageQueue> messageQueues = defaultMQPushConsumer.fetchSubscribeMessageQueues(finalTopic);

            List<TopicOffset.QueueOffset> offsets = messageQueues.stream().map(queue -> {
                try {
                    return TopicOffset.QueueOffset.builder().queueId(queue.getQueueId())
                            .maxOffset(defaultMQPushConsumer.maxOffset(queue))
                            .readOffset(defaultMQPushConsumer.getOffsetStore().readOffset(queue, ReadOffsetType.READ_FROM_STORE))
                            .build();
                } catch (Throwable ex) {
                    throw error("获取RocketMQ消费者偏移量失败, Topic: [" + topic + "], QueueId: [" + queue.getQueueId() + "]", ex);
                }
            }).collect(Collectors.toList());

            return TopicOffset.builder().topic(finalTopic).queueOffsets(offsets).build();
        } catch (Throwable ex) {
            throw error("获取RocketMQ消费者偏移量失败, Topic: [" + topic + "]", ex);
        }
    }

    /**
     * Forces an immediate rebalance through the consumer's client factory. Like getOffset, it
     * fails with the wrapped error if no consumer is registered for the topic.
     */
    @Deprecated
    public void rebalance(String topic) {
        try {
            String finalTopic = finalTopic(topic);
            DefaultMQPushConsumer defaultMQPushConsumer = consumers.get(finalTopic);
            defaultMQPushConsumer.getDefaultMQPushConsumerImpl().getmQClientFactory().rebalanceImmediately();
        } catch (Throwable ex) {
            throw error("RocketMQ消费者重新平衡失败, Topic: [" + topic + "]", ex);
        }
    }

    private String finalTopic(String topic) {
        // For example, "orders" becomes "garridor-infra-orders". Callers always pass the unprefixed
        // name.
        return TOPIC_PREFIX + "-" + topic;
    }

    /**
     * Runs when the container destroys the bean. Each registered consumer waits up to one minute
     * for in-flight messages before it stops.
     */
    @PreDestroy
    public void shutdown() {
        log.warn("销毁RocketMQ Consumer...");
        consumers.values().forEach(consumer -> {
            consumer.setAwaitTerminationMillisWhenShutdown(Duration.ofMinutes(1).toMillis());
            consumer.shutdown();
        });
        log.warn("销毁RocketMQ 完成...");
    }
}
