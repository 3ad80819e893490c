/*
 * Exports a record of each sent RocketMQ message to the remote MessageQueueFacade through a Dubbo
 * generic call. It uses the same map shape as the consumer before hook, with kind "producer" and
 * the message ID taken from the send result. All work happens in sendMessageAfter. It is skipped
 * when the shared demote switch is on or no usable trace ID exists, and any exception is logged,
 * never thrown back to the sender.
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
import org.apache.rocketmq.client.hook.SendMessageContext;
import org.apache.rocketmq.client.hook.SendMessageHook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.stereotype.Component;

/**
 * Registered only when a GenericServiceFactory bean exists, since every export goes through it.
 */
@ConditionalOnBean(GenericServiceFactory.class)
@Component
public class GarridorMQProducerHook implements SendMessageHook {

    private static final Logger log = LoggerFactory.getLogger(GarridorMQProducerHook.class);

    @Resource
    private DubboConfigurationProperties properties;

    private final GenericServiceFactory genericServiceFactory;

    @Autowired
    public GarridorMQProducerHook(GenericServiceFactory genericServiceFactory) {
        this.genericServiceFactory = genericServiceFactory;
    }

    @NacosValue(value = "${infra.message.hook.demote:false}", autoRefreshed = true)
    private Boolean messageHookDemote;

    @Override
    public String hookName() {
        return "GarridorMQProducerHook";
    }

    /**
     * Recording happens only after the send, where the send result is available.
     */
    @Override
    public void sendMessageBefore(SendMessageContext context) {

    }

    @Override
    public void sendMessageAfter(SendMessageContext context) {
        try {
            // Read before the demote check so the demote log line still carries the trace ID.
            String traceId = TraceUtil.getTraceId();

            if (messageHookDemote) {
                log.info("infra message hook demote, traceId:{}, message:{}", traceId, context.getMessage());
                return;
            }

            if (StringUtils.isBlank(traceId) || "00000000000000000000000000000000".equals(traceId)) {
                log.info("infra traceId is null, message:{}", context.getMessage());
                return;
            }

            GenericService genericService = genericServiceFactory.getGenericService("com.garridor.infra.facade.MessageQueueFacade");

            String applicationName = properties.getApplication().getName();
            // Same trimming as the consumer hooks, e.g. "order-dubbo-provider" becomes "order"; a
            // name without "-dubbo" throws and is logged by the catch.
            applicationName = applicationName.substring(0, applicationName.indexOf("-dubbo"));

            log.info("infra message from new string: [{}]", new String(context.getMessage().getBody(), StandardCharsets.UTF_8));

            Map<String, Object> param = new HashMap<>();
            param.put("traceId", traceId);
            param.put("topic", context.getMessage().getTopic());
            param.put("tags", context.getMessage().getTags());
            // The ID comes from the send result, not from the message, and the consumer hooks key
            // their records by message ID as well.
            param.put("messageId", context.getSendResult().getMsgId());
            param.put("message", new String(context.getMessage().getBody(), StandardCharsets.UTF_8));
            param.put("kind", "producer");
            param.put("applicationName", applicationName);

            // Same facade method and request type as the consumer before hook; only the kind value
            // tells the two records apart.
            Object result = genericService.$invoke(
                    "export",
                    new String[] {"com.garridor.infra.facade.request.MessageQueueRequest"},
                    new Object[] {param}
            );
            log.info("infra sendMessageAfter result:{}", result);
        } catch (Exception e) {
            log.info("infra sendMessageAfter is error:", e);
        }

    }
}
