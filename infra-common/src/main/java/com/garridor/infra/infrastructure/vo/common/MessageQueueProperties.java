/*
 * Answers message-queue rule queries from a JSON string supplied through Nacos, which maps
 * application names to their rule sets. Each query re-parses the whole string through
 * messageQueueCheckRuleObject, picks the rule set whose key equals the application name, and then
 * scans one of its lists for the first entry whose topic and tags both equal the arguments. No
 * parsed result is kept, so each call reads the current value of the field.
 */
package com.garridor.infra.infrastructure.vo.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.nacos.api.config.annotation.NacosValue;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Objects;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@Data
@Slf4j
public class MessageQueueProperties {

    /**
     * When the key is absent the default "{}" parses to an empty map, so every lookup finds no
     * rule.
     */
    @NacosValue(value = "${infra.message.queue.check.rule:{}}", autoRefreshed = true)
    private String messageQueueCheckRuleStr;

    public Map<String, MessageQueueCheckRuleBean> messageQueueCheckRuleObject() {
        // A blank value yields an empty map rather than null, so the get in
        // messageQueueCheckRuleByAppName can be called without a null check.
        if (StringUtils.isBlank(messageQueueCheckRuleStr)) {
            return Maps.newHashMap();
        }

        // The anonymous TypeReference keeps the generic type, so the map values are built as
        // MessageQueueCheckRuleBean objects instead of generic JSON objects.
        Map<String, MessageQueueCheckRuleBean> resultMap = JSON.parseObject(messageQueueCheckRuleStr, new TypeReference<Map<String, MessageQueueCheckRuleBean>>() {});

        // Runs on every query, because each query parses again.
        log.info("messageQueueCheckRuleStr获取到的配置值是resultMap={}", resultMap);

        return resultMap;
    }

    /**
     * Returns null for a blank name and for a name with no key in the map; the callers below treat
     * both cases as having no rule.
     */
    public MessageQueueCheckRuleBean messageQueueCheckRuleByAppName(String appName) {

        if (StringUtils.isBlank(appName)) {
            return null;
        }

        Map<String, MessageQueueCheckRuleBean> resultMap = messageQueueCheckRuleObject();

        return resultMap.get(appName);

    }

    /**
     * Timeout entries use the same topic-and-tags bean as exclusions; returns null when no rule
     * set or list exists, when topic or tags is null, or when no entry matches.
     */
    public MessageQueueRuleExcludesConfigBean queryTimeOutConfig (String appName, String topic, String tags) {

        MessageQueueCheckRuleBean messageQueueCheckRuleBean = messageQueueCheckRuleByAppName(appName);

        if (Objects.isNull(messageQueueCheckRuleBean)
                || CollectionUtils.isEmpty(messageQueueCheckRuleBean.getMessageQueueRuleTimeOutConfigBeans())
                || Objects.isNull(topic) || Objects.isNull(tags)) {

            return null;
        }

        MessageQueueRuleExcludesConfigBean configBean = null;

        // The first match wins and later duplicates are ignored; tags are compared as whole
        // strings, so an argument "A" does not match an entry whose tags are "A||B".
        for (MessageQueueRuleExcludesConfigBean messageQueueRuleExcludesConfigBean : messageQueueCheckRuleBean.getMessageQueueRuleTimeOutConfigBeans()) {

            if (topic.equals(messageQueueRuleExcludesConfigBean.getTopic())
                    && tags.equals(messageQueueRuleExcludesConfigBean.getTags())) {

                configBean = messageQueueRuleExcludesConfigBean;
                break;
            }
        }

        return configBean;

    }

    /**
     * Matches on the consumer side and returns the whole mapping, so the caller can read the
     * producer topic and tags paired with it.
     */
    public MessageQueueRuleTopicConfigBean queryTopicMappingByConsumer (String appName, String consumerTopic, String consumerTags) {

        MessageQueueCheckRuleBean messageQueueCheckRuleBean = messageQueueCheckRuleByAppName(appName);

        if (Objects.isNull(messageQueueCheckRuleBean)
                || CollectionUtils.isEmpty(messageQueueCheckRuleBean.getMessageQueueRuleTopicConfigBeans())
                || Objects.isNull(consumerTopic) || Objects.isNull(consumerTags)) {

            return null;
        }

        MessageQueueRuleTopicConfigBean configBean = null;

        for (MessageQueueRuleTopicConfigBean messageQueueRuleTopicConfigBean : messageQueueCheckRuleBean.getMessageQueueRuleTopicConfigBeans()) {

            if (consumerTopic.equals(messageQueueRuleTopicConfigBean.getConsumerTopic())
                    && consumerTags.equals(messageQueueRuleTopicConfigBean.getConsumerTags())) {

                configBean = messageQueueRuleTopicConfigBean;
                break;
            }
        }

        return configBean;

    }

    /**
     * The mirror of queryTopicMappingByConsumer, matching the producer fields instead.
     */
    public MessageQueueRuleTopicConfigBean queryTopicMappingByProducer(String appName, String producerTopic, String producerTags) {

        MessageQueueCheckRuleBean messageQueueCheckRuleBean = messageQueueCheckRuleByAppName(appName);

        if (Objects.isNull(messageQueueCheckRuleBean)
                || CollectionUtils.isEmpty(messageQueueCheckRuleBean.getMessageQueueRuleTopicConfigBeans())
                || Objects.isNull(producerTopic) || Objects.isNull(producerTags)) {

            return null;
        }

        MessageQueueRuleTopicConfigBean configBean = null;

        for (MessageQueueRuleTopicConfigBean messageQueueRuleTopicConfigBean : messageQueueCheckRuleBean.getMessageQueueRuleTopicConfigBeans()) {

            if (producerTopic.equals(messageQueueRuleTopicConfigBean.getProducerTopic())
                    && producerTags.equals(messageQueueRuleTopicConfigBean.getProducerTags())) {

                configBean = messageQueueRuleTopicConfigBean;
                break;
            }
        }

        return configBean;

    }

    /**
     * Given excludes [{topic "T1", tags "A"}] for "orderApp", ("orderApp", "T1", "A") gives true
     * and ("orderApp", "T1", "B") gives false; a missing rule set or a null argument also gives
     * false.
     */
    public boolean isExclude(String applicationName, String topic, String tags) {

        MessageQueueCheckRuleBean messageQueueCheckRuleBean = messageQueueCheckRuleByAppName(applicationName);

        if (Objects.isNull(messageQueueCheckRuleBean)
                || CollectionUtils.isEmpty(messageQueueCheckRuleBean.getExcludes())
                || Objects.isNull(topic) || Objects.isNull(tags)) {

            return false;
        }

        MessageQueueRuleExcludesConfigBean configBean = null;

        for (MessageQueueRuleExcludesConfigBean messageQueueRuleExcludesConfigBean : messageQueueCheckRuleBean.getExcludes()) {

            if (topic.equals(messageQueueRuleExcludesConfigBean.getTopic())
                    && tags.equals(messageQueueRuleExcludesConfigBean.getTags())) {

                configBean = messageQueueRuleExcludesConfigBean;
                break;
            }
        }

        return Objects.nonNull(configBean);
    }
}
