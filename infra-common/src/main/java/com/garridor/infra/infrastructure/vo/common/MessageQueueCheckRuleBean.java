/*
 * Holds one application's message-queue check rules: timeout entries and exclusions, each keyed by
 * topic and tags, plus producer-to-consumer topic mappings.
 */
package com.garridor.infra.infrastructure.vo.common;

import java.util.List;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Data
public class MessageQueueCheckRuleBean {

    private List<MessageQueueRuleExcludesConfigBean> messageQueueRuleTimeOutConfigBeans;

    private List<MessageQueueRuleExcludesConfigBean> excludes;

    private List<MessageQueueRuleTopicConfigBean> messageQueueRuleTopicConfigBeans;
}
