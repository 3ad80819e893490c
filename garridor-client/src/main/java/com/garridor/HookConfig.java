/*
 * Attaches message-recording hooks to every RocketMQ producer and push consumer bean once the
 * Spring beans are built. Producers get one shared send hook through their public hook API. Each
 * consumer gets two hooks written straight into its internal hook list by reflection: one at the
 * front and one at the end. Each nested configuration loads only when a bean of its client type
 * exists, and each tolerates a missing list.
 */
package com.garridor;

import com.garridor.message.GarridorMQConsumerHook;
import com.garridor.message.GarridorMQProducerHook;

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
    public static class Producer{
        @Autowired(required = false)
        private List<DefaultMQProducer> producerList;

        @Resource
        private GarridorMQProducerHook garridorMQProducerHook;

        @PostConstruct
        public void registerHooks(){
            // When required = false finds no beans the list is null, so it is replaced by an empty
            // list and nothing is registered; one hook instance is shared by all producers.
            Optional.ofNullable(producerList).orElseGet(Collections::emptyList).forEach(producer-> {
                producer.getDefaultMQProducerImpl().registerSendMessageHook(garridorMQProducerHook);
            });
        }
    }

    @ConditionalOnBean(DefaultMQPushConsumer.class)
    @Configuration
    public static class Consumer{
        /**  We can refer to this bean, but there is no guarantee that it will exist  **/
        @Autowired(required = false)
        private List<DefaultMQPushConsumer> consumerList;

        @Autowired
        private GarridorMQConsumerHook.GarridorMQConsumerBeforeHook garridorMQConsumerBeforeHook;

        @Autowired
        private GarridorMQConsumerHook.GarridorMQConsumerAfterHook garridorMQConsumerAfterHook;

        @PostConstruct
        public void registerHooks(){
            // Each consumer is patched in turn, and the first failure stops the loop by throwing
            // out of this method.
            Optional.ofNullable(consumerList).orElseGet(Collections::emptyList).forEach(this::reflectRegisterHook);
        }

        // The consumer has no public hook registration, so the hook list is reached by reflection
        private void reflectRegisterHook(DefaultMQPushConsumer consumer) {
            try {
                // The field is looked up on the runtime class of the implementation. Any
                // reflection failure is rethrown unchecked, which fails this @PostConstruct and
                // with it the context start.
                Class<? extends DefaultMQPushConsumerImpl> aClass = consumer.getDefaultMQPushConsumerImpl().getClass();
                Field consumeMessageHookList = aClass.getDeclaredField("consumeMessageHookList");
                consumeMessageHookList.setAccessible(true);
                List<ConsumeMessageHook> hooks =(List<ConsumeMessageHook>)consumeMessageHookList.get(consumer.getDefaultMQPushConsumerImpl());
                // With hooks run in list order, the after-hook's status update runs ahead of the
                // other hooks' after-callbacks, and the before-hook's record follows their
                // before-callbacks; each of the two ignores its other phase.
                hooks.add(0, garridorMQConsumerAfterHook);
                hooks.add(garridorMQConsumerBeforeHook);
            }catch (Throwable e){
                throw new RuntimeException(e);
            }
        }
    }
}
