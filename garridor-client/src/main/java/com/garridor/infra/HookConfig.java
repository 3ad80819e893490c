/*
 * Attaches the project's message hooks to each RocketMQ producer and push consumer bean once
 * Spring has injected them into these configurations. Producers get the send hook through the
 * client's public registerSendMessageHook. Consumers have both hooks written straight into the
 * implementation's private hook list by reflection. Each nested configuration loads only when a
 * bean of its client type exists, and a missing list gives no registrations.
 */
package com.garridor.infra;

import com.garridor.infra.message.GarridorMQConsumerHook;
import com.garridor.infra.message.GarridorMQProducerHook;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.hook.ConsumeMessageHook;
import org.apache.rocketmq.client.impl.consumer.DefaultMQPushConsumerImpl;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class HookConfig {

    @ConditionalOnBean(DefaultMQProducer.class)
    @Configuration
    public static class Producer {

        @Autowired(required = false)
        private List<DefaultMQProducer> producerList;

        @Resource
        private GarridorMQProducerHook garridorMQProducerHook;

        /**
         * Runs once after injection, and every producer receives the same shared hook instance.
         */
        @PostConstruct
        public void registerHooks() {
            // 设置消息发送前的钩子
            Optional.ofNullable(producerList).orElseGet(Collections::emptyList)
                    .forEach(producer -> producer.getDefaultMQProducerImpl().registerSendMessageHook(garridorMQProducerHook));
        }
    }

    @ConditionalOnBean(DefaultMQPushConsumer.class)
    @Configuration
    public static class Consumer {

        @Autowired(required = false)
        private List<DefaultMQPushConsumer> consumerList;
        @Autowired
        private GarridorMQConsumerHook.GarridorMQConsumerBeforeHook garridorMQConsumerBeforeHook;
        @Autowired
        private GarridorMQConsumerHook.GarridorMQConsumerAfterHook garridorMQConsumerAfterHook;

        @PostConstruct
        public void registerHooks() {
            // The list is optional, so a null injection is treated as empty rather than failing
            // startup.
            Optional.ofNullable(consumerList).orElseGet(Collections::emptyList).forEach(this::reflectRegisterHook);
        }

        /**
         * Editing the list directly controls position: index 0 puts the after-hook ahead of any
         * hooks already present, and a plain add puts the before-hook behind them.
         */
        private void reflectRegisterHook(DefaultMQPushConsumer consumer) {
            try {
                Class<? extends DefaultMQPushConsumerImpl> aClass = consumer.getDefaultMQPushConsumerImpl().getClass();

                // getDeclaredField looks only at the runtime class itself, so a subclass of the
                // consumer implementation throws NoSuchFieldException here.
                Field consumeMessageHookList = aClass.getDeclaredField("consumeMessageHookList");
                consumeMessageHookList.setAccessible(true);

                List<ConsumeMessageHook> hooks = (List<ConsumeMessageHook>) consumeMessageHookList.get(consumer.getDefaultMQPushConsumerImpl());
                hooks.add(0, garridorMQConsumerAfterHook);
                hooks.add(garridorMQConsumerBeforeHook);
            } catch (Throwable e) {
                // Any reflective failure, including a null hook list, propagates from the
                // PostConstruct and fails context startup.
                throw new RuntimeException(e);
            }
        }
    }
}
