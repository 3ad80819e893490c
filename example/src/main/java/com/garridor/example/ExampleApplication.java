package com.garridor.example;

import com.garridor.infra.factory.GenericServiceFactory;
import com.garridor.infra.i18n.I18nMybatisInterceptor;

import java.util.Arrays;
import java.util.List;

import local.rocketmq.LocalRocketMQ;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.hook.ConsumeMessageContext;
import org.apache.rocketmq.client.hook.ConsumeMessageHook;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.message.MessageExt;
import org.slf4j.MDC;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

/**
 * A host application of the client library, doing the host's part only: its RocketMQ producer and
 * consumer (on a real name server and broker started in-process), its tracing, its MyBatis mapper
 * and entity, and the i18n interceptor registered with its target languages. The library attaches
 * its hooks by itself.
 */
@SpringBootApplication
public class ExampleApplication {

    public static final String TOPIC = "example-order";

    public static final String TRACE_ID = "traceId";

    public static void main(String[] args) throws Exception {
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args)) {
            context.getBean(ExampleRun.class).run();
        }
        System.exit(0);
    }

    private static String nameServer() {
        try {
            LocalRocketMQ.start();
            LocalRocketMQ.createTopic(TOPIC);
            return LocalRocketMQ.NAMESRV_ADDR;
        } catch (Exception e) {
            throw new IllegalStateException("RocketMQ failed to start", e);
        }
    }

    @Bean(initMethod = "start", destroyMethod = "shutdown")
    public DefaultMQProducer producer() {
        DefaultMQProducer producer = new DefaultMQProducer("example-producer");
        producer.setNamesrvAddr(nameServer());
        return producer;
    }

    @Bean(initMethod = "start", destroyMethod = "shutdown")
    public DefaultMQPushConsumer consumer() throws MQClientException {
        DefaultMQPushConsumer consumer = new DefaultMQPushConsumer("example-consumer");
        consumer.setNamesrvAddr(nameServer());
        consumer.subscribe(TOPIC, "*");
        consumer.registerMessageListener(ExampleApplication::consume);
        // registered before the library's HookConfig runs, which puts its hooks around this one
        consumer.getDefaultMQPushConsumerImpl().registerConsumeMessageHook(new TracingHook());
        return consumer;
    }

    /**
     * The host's work: a message tagged "retry" fails on its first delivery and is delivered again.
     */
    private static ConsumeConcurrentlyStatus consume(List<MessageExt> messages, ConsumeConcurrentlyContext context) {
        for (MessageExt message : messages) {
            System.out.println("consumed " + message.getMsgId() + " [" + message.getTags() + "] delivery " + (message.getReconsumeTimes() + 1));
            if ("retry".equals(message.getTags()) && message.getReconsumeTimes() == 0) {
                return ConsumeConcurrentlyStatus.RECONSUME_LATER;
            }
        }
        return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
    }

    @Bean
    public I18nMybatisInterceptor i18nMybatisInterceptor(GenericServiceFactory genericServiceFactory) {
        return new I18nMybatisInterceptor(Arrays.asList("fr", "ja"), genericServiceFactory);
    }

    /**
     * The host's tracing, as a tracing agent does it: the trace id the message carries is current
     * on the consuming thread while the message is consumed.
     */
    static class TracingHook implements ConsumeMessageHook {

        @Override
        public String hookName() {
            return "ExampleTracingHook";
        }

        @Override
        public void consumeMessageBefore(ConsumeMessageContext context) {
            String traceId = context.getMsgList().get(0).getUserProperty(TRACE_ID);
            if (traceId != null) {
                MDC.put(TRACE_ID, traceId);
            }
        }

        @Override
        public void consumeMessageAfter(ConsumeMessageContext context) {
            MDC.remove(TRACE_ID);
        }
    }
}
