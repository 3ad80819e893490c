/*
 * After each RocketMQ send, this Spring send hook exports the sent message to a remote
 * message-queue facade through Dubbo generic invocation. The record carries the current trace id,
 * the application name and kind "producer". Nothing happens before sending. Messages whose trace
 * id is blank or all zeros are skipped. Any exception while building or making the call is caught
 * and logged, so it never reaches the send. HookConfig registers this single instance on every
 * producer bean.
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
import org.apache.rocketmq.client.hook.SendMessageContext;
import org.apache.rocketmq.client.hook.SendMessageHook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GarridorMQProducerHook implements SendMessageHook {
    private final static Logger log = LoggerFactory.getLogger(GarridorMQProducerHook.class);
    @Resource
    private DubboConfigurationProperties properties;

    private final GenericServiceFactory genericServiceFactory;

    @Autowired
    public GarridorMQProducerHook(GenericServiceFactory genericServiceFactory) {
        this.genericServiceFactory = genericServiceFactory;
    }

    @Override
    public String hookName() {
        return "GarridorMQProducerHook";
    }

    @Override
    public void sendMessageBefore(SendMessageContext context) {

    }

    @Override
    public void sendMessageAfter(SendMessageContext context) {
        try {
            String traceId = TraceUtil.getTraceId();
            if (StringUtils.isBlank(traceId) ||
                    "00000000000000000000000000000000".equals(traceId)) {
                log.info("infra traceId is null, message:{}", context.getMessage());
                return;
            }
            GenericService genericService = genericServiceFactory.getGenericService("com.garridor.infra.facade.MessageQueueFacade");
            /* 获得应用名称 */
            String applicationName = properties.getApplication().getName();
            // Keeps the text before the first "-dubbo", e.g. "billing-dubbo" gives "billing".
            // Without that marker substring throws, and the catch below logs it.
            applicationName = applicationName.substring(0, applicationName.indexOf("-dubbo"));
            log.info("infra message from new string: [{}]", new String(context.getMessage().getBody(), StandardCharsets.UTF_8));
            Map<String, Object> param = new HashMap<>();
            param.put("traceId", traceId);
            param.put("topic", context.getMessage().getTopic());
            param.put("tags", context.getMessage().getTags());
            // The message id is read from the send result rather than from the message itself.
            param.put("messageId", context.getSendResult().getMsgId());
            param.put("message", new String(context.getMessage().getBody(), StandardCharsets.UTF_8));
            // The keys match the consumer before-hook's map; only kind differs, which tells the
            // two records apart.
            param.put("kind", "producer");
            /* 追加应用名称 */
            param.put("applicationName", applicationName);

            // Generic call with a single argument: Dubbo builds the named request type from the
            // map's keys on the provider side.
            Object result = genericService.$invoke("export", new String[]{"com.garridor.infra.facade.request.MessageQueueRequest"},
                    new Object[]{param});
            log.info("infra sendMessageAfter result:{}", result);
        } catch (Exception e) {
            log.info("infra sendMessageAfter is error:", e);
        }
    }
}
