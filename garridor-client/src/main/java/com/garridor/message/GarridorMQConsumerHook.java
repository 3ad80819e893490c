/*
 * Two Spring hook beans report each consumed RocketMQ message to a remote message-queue facade
 * through Dubbo generic invocation, tagged with the current trace id. The before-hook records
 * first deliveries with their body and application name. The after-hook then updates the record
 * with the retry count and a success or failure status. Both skip messages whose trace id is blank
 * or all zeros, cut the configured Dubbo application name at "-dubbo", and only log per-message
 * failures. They take effect once HookConfig places them in a consumer's hook list.
 */
package com.garridor.message;

import com.garridor.factory.GenericServiceFactory;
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
 * Holds only the shared logger; both hooks are its static nested classes.
 */
public class GarridorMQConsumerHook {
    private final static Logger log = LoggerFactory.getLogger(GarridorMQConsumerHook.class);

    /**
     * MessageConsumerHook: records each consumed message before consumption
     */
    @Component
    public static class GarridorMQConsumerBeforeHook implements ConsumeMessageHook {
        @Resource
        private DubboConfigurationProperties properties;
        private final GenericServiceFactory genericServiceFactory;

        @Autowired
        public GarridorMQConsumerBeforeHook(GenericServiceFactory genericServiceFactory) {
            this.genericServiceFactory = genericServiceFactory;
        }

        @Override
        public String hookName() {
            return "GarridorMQConsumerBeforeHook";
        }

        @Override
        public void consumeMessageBefore(ConsumeMessageContext context) {
            for (MessageExt messageExt : context.getMsgList()) {
                try {
                    log.info("infra consumeMessageBefore messageExt:{}", messageExt);
                    String traceId = TraceUtil.getTraceId();
                    // A blank or all-zero trace id skips only this message, and the loop moves on
                    // to the next one.
                    if (StringUtils.isBlank(traceId) ||
                            "00000000000000000000000000000000".equals(traceId)) {
                        log.info("infra traceId is null, messageExt:{}", messageExt);
                        continue;
                    }

                    GenericService genericService = genericServiceFactory.getGenericService("com.garridor.infra.facade.MessageQueueFacade");
                    /* 获得应用名称 */
                    String applicationName = properties.getApplication().getName();
                    // Keeps the text before the first "-dubbo", e.g. "billing-dubbo" gives
                    // "billing". A name without it makes indexOf return -1, so substring throws
                    // and the catch logs it and skips the message.
                    applicationName = applicationName.substring(0, applicationName.indexOf("-dubbo"));
                    // 如果是重试的，不需要重新记录消息入库，后面只需要更新重试次数即可
                    if (messageExt.getReconsumeTimes() > 0) {
                        continue;
                    }
                    Map<String, Object> param = new HashMap<>();
                    param.put("traceId", traceId);
                    param.put("topic", messageExt.getTopic());
                    param.put("tags", messageExt.getTags());
                    param.put("messageId", messageExt.getMsgId());
                    // The body is decoded as UTF-8 whatever encoding the producer used.
                    param.put("message", new String(messageExt.getBody(), StandardCharsets.UTF_8));
                    // The map keys match those of the producer hook; kind tells consumer records
                    // from producer records.
                    param.put("kind", "consumer");
                    /* 追加应用名称 */
                    param.put("applicationName", applicationName);

                    // Generic call with a single argument: Dubbo fills the named request type from
                    // the map's keys on the provider side.
                    Object result = genericService.$invoke("export", new String[]{"com.garridor.infra.facade.request.MessageQueueRequest"},
                            new Object[]{param});
                    log.info("infra consumeMessageBefore result:{}", result);
                } catch (Exception e) {
                    // Exceptions are only logged, so consumption goes on, and the rest of the
                    // batch is still recorded.
                    log.info("infra consumeMessageBefore is error:", e);
                }
            }
        }

        /**
         * Left empty because this hook acts only before consumption.
         */
        @Override
        public void consumeMessageAfter(ConsumeMessageContext context) {

        }
    }

    /**
     * MessageConsumerHook: used by the hook consumer at the end of consumption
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

        @Override
        public String hookName() {
            return "GarridorMQConsumerAfterHook";
        }

        @Override
        public void consumeMessageBefore(ConsumeMessageContext context) {

        }

        @Override
        public void consumeMessageAfter(ConsumeMessageContext context) {
            for (MessageExt messageExt : context.getMsgList()) {
                try {
                    String traceId = TraceUtil.getTraceId();
                    if (StringUtils.isBlank(traceId) ||
                            "00000000000000000000000000000000".equals(traceId)) {
                        continue;
                    }
                    // The context carries a single success flag, so every message in the batch
                    // gets the same status.
                    String status = context.isSuccess() ? "consumption_success" : "consumption_fail";
                    GenericService genericService = genericServiceFactory.getGenericService("com.garridor.infra.facade.MessageQueueFacade");
                    /* 获得应用名称 */
                    String applicationName = properties.getApplication().getName();
                    applicationName = applicationName.substring(0, applicationName.indexOf("-dubbo"));
                    // The count is sent as text because all six parameters are declared as String.
                    // This also reports retries that the before-hook did not export.
                    String retryTimes = String.valueOf(messageExt.getReconsumeTimes());
                    // Argument values must stay in the same order as the six type names, which are
                    // all String.
                    Object result = genericService.$invoke("updateConsumerRecordStatusByMessageId", new String[]{
                                    String.class.getName(), String.class.getName(), String.class.getName(), String.class.getName(), String.class.getName(),
                                    String.class.getName()},
                            new Object[]{retryTimes, messageExt.getTopic(), messageExt.getTags(), messageExt.getMsgId(), applicationName,
                                    status});
                    log.info("infra consumeMessageAfter result:{}", result);
                } catch (Exception e) {
                    // Failures are logged only and never affect the consumption result. The
                    // remaining messages of the batch are still updated.
                    log.info("infra consumeMessageAfter is error:", e);
                }
            }
        }
    }

}
