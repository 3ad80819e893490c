/*
 * Reports RocketMQ consumption to a remote MessageQueueFacade through Dubbo generic calls, using
 * one hook meant to run before a batch is consumed and one meant to run after it. The before hook
 * exports a record for each message on its first delivery, tagged with the current trace ID and
 * the application name. The after hook then updates that record by message ID with the batch
 * outcome and the retry count. Both read the same runtime-refreshed demote switch and skip work
 * when it is on or when no usable trace ID exists, and each per-message step is wrapped so a
 * reporting exception is logged, not thrown.
 */
package com.garridor.infra.message;

import com.alibaba.nacos.api.config.annotation.NacosValue;
import com.garridor.infra.factory.GenericServiceFactory;
import com.garridor.trace.TraceUtil;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.rpc.service.GenericService;
import org.apache.dubbo.spring.boot.autoconfigure.DubboConfigurationProperties;
import org.apache.rocketmq.client.hook.ConsumeMessageContext;
import org.apache.rocketmq.client.hook.ConsumeMessageHook;
import org.apache.rocketmq.common.message.MessageExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Only groups the two hook components and the logger they share; the outer class carries no
 * component annotation of its own.
 */
public class GarridorMQConsumerHook {

    private static final Logger log = LoggerFactory.getLogger(GarridorMQConsumerHook.class);

    /**
     * The before hook is executed before the consumer consumes the message
     * and exports a record of each first-time delivered message.
     */
    @Component
    public static class GarridorMQConsumerBeforeHook implements ConsumeMessageHook {

        /**
         * Supplies the Dubbo application name that goes into every record.
         */
        @Resource
        private DubboConfigurationProperties properties;

        private final GenericServiceFactory genericServiceFactory;

        @Autowired
        public GarridorMQConsumerBeforeHook(GenericServiceFactory genericServiceFactory) {
            this.genericServiceFactory = genericServiceFactory;
        }

        /**
         * When true, each message body is only logged and nothing is sent; defaults to false and
         * is re-read from configuration at runtime, under the same key the after hook and the
         * producer hook use.
         */
        @NacosValue(value = "${infra.message.hook.demote:false}", autoRefreshed = true)
        private Boolean messageHookDemote;

        @Override
        public String hookName() {
            return "GarridorMQConsumerBeforeHook";
        }

        /**
         * the arguments of this contains the consuming batch messages.
         */
        @Override
        public void consumeMessageBefore(ConsumeMessageContext context) {
            // Every failure is caught and only logged, so recording never disturbs consumption.
            // Each message has its own try, so one failing message leaves the rest of the batch
            // recorded.
            for (MessageExt messageExt : context.getMsgList()) {
                try {
                    if (messageHookDemote) {
                        log.info("infra message hook demote, messageExt:{}", new String(messageExt.getBody(), StandardCharsets.UTF_8));
                        continue;
                    }

                    String traceId = TraceUtil.getTraceId();
                    // Without a trace ID that is neither blank nor all zeros there is nothing to
                    // tag the record with, so the message is skipped and only logged.
                    if (StringUtils.isBlank(traceId) || "00000000000000000000000000000000".equals(traceId)) {
                        log.info("infra traceId is null, messageExt:{}", messageExt);
                        continue;
                    }

                    GenericService genericService = genericServiceFactory.getGenericService("com.garridor.infra.facade.MessageQueueFacade");

                    String applicationName = properties.getApplication().getName();
                    // Keeps the part of the name before "-dubbo", e.g. "order-dubbo-provider"
                    // becomes "order"; a name without "-dubbo" makes substring throw, and the
                    // catch below logs it.
                    applicationName = applicationName.substring(0, applicationName.indexOf("-dubbo"));

                    // Only first deliveries are exported; a redelivered message (reconsumeTimes 1
                    // or more) is left to the after hook, which updates the existing record by
                    // message ID.
                    if (messageExt.getReconsumeTimes() > 0) {
                        continue;
                    }

                    Map<String, Object> param = new HashMap<>();
                    param.put("traceId", traceId);
                    param.put("topic", messageExt.getTopic());
                    param.put("tags", messageExt.getTags());
                    param.put("messageId", messageExt.getMsgId());
                    // The body is decoded as UTF-8 text whatever bytes it holds.
                    param.put("message", new String(messageExt.getBody(), StandardCharsets.UTF_8));
                    param.put("kind", "consumer");
                    param.put("applicationName", applicationName);

                    // A generic call needs no facade interface on the classpath: the map is passed
                    // where a MessageQueueRequest is declared, and Dubbo maps its keys onto that
                    // type.
                    Object result = genericService.$invoke(
                            "export",
                            new String[] {"com.garridor.infra.facade.request.MessageQueueRequest"},
                            new Object[] {param}
                    );
                    log.info("infra consumeMessageBefore result:{}", result);
                } catch (Exception e) {
                    log.info("infra consumeMessageBefore is error:", e);
                }
            }
        }

        /**
         * This hook only records. Outcomes are handled by GarridorMQConsumerAfterHook.
         */
        @Override
        public void consumeMessageAfter(ConsumeMessageContext context) {

        }
    }

    /**
     * Runs after consumption and updates, per message, the record the before hook exported, keyed
     * by topic, tags, message ID and application name.
     */
    @Component
    public static class GarridorMQConsumerAfterHook implements ConsumeMessageHook {
        @Resource
        private DubboConfigurationProperties properties;

        private final GenericServiceFactory genericServiceFactory;

        @Autowired
        public GarridorMQConsumerAfterHook(GenericServiceFactory genericServiceFactory) {
            this.genericServiceFactory = genericServiceFactory;
        }

        @NacosValue(value = "${infra.message.hook.demote:false}", autoRefreshed = true)
        private Boolean messageHookDemote;

        @Override
        public String hookName() {
            return "GarridorMQConsumerAfterHook";
        }

        @Override
        public void consumeMessageBefore(ConsumeMessageContext context) {


        }

        /**
         * the arguments of this contains the consuming batch messages.
         */
        @Override
        public void consumeMessageAfter(ConsumeMessageContext context) {
            for (MessageExt messageExt : context.getMsgList()) {
                try {
                    if (messageHookDemote) {
                        log.info("infra message hook demote, messageExt:{}", new String(messageExt.getBody(), StandardCharsets.UTF_8));
                        continue;
                    }

                    String traceId = TraceUtil.getTraceId();
                    if (StringUtils.isBlank(traceId) || "00000000000000000000000000000000".equals(traceId)) {
                        continue;
                    }

                    // The context holds a single success flag, so every message in the batch gets
                    // the same status.
                    String status = context.isSuccess() ? "consumption_success" : "consumption_fail";
                    GenericService genericService = genericServiceFactory.getGenericService("com.garridor.infra.facade.MessageQueueFacade");

                    String applicationName = properties.getApplication().getName();
                    applicationName = applicationName.substring(0, applicationName.indexOf("-dubbo"));

                    // Retries are reported too, unlike in the before hook; e.g. a message on its
                    // third delivery has reconsumeTimes 2 and is sent as "2".
                    String retryTimes = String.valueOf(messageExt.getReconsumeTimes());

                    // The six strings are positional, so their order must match the facade
                    // method's parameters: retry count, topic, tags, message ID, application name,
                    // status.
                    Object result = genericService.$invoke(
                            "updateConsumerRecordStatusByMessageId",
                            new String[] {"java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String"},
                            new Object[] {retryTimes, messageExt.getTopic(), messageExt.getTags(), messageExt.getMsgId(), applicationName, status}
                    );
                    log.info("infra consumeMessageAfter result:{}", result);
                } catch (Exception e) {
                    log.info("infra consumeMessageAfter is error:", e);
                }
            }
        }
    }
}
