/*
 * Pairs a producer topic and tags with a consumer topic and tags, so a lookup by either side
 * returns both.
 */
package com.garridor.infra.infrastructure.vo.common;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

@Component
@Slf4j
@Data
public class MessageQueueRuleTopicConfigBean {

    private String producerTopic;

    private String producerTags;

    private String consumerTopic;

    private String consumerTags;

}
