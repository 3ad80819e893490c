package com.garridor.infra.infrastructure.vo.common;

import lombok.Data;

/**
 * One topic and tags entry of an application's rules: excluded from the check, or given its own
 * echo timeout in seconds.
 */
@Data
public class MessageQueueRuleExcludesConfigBean {

    private String topic;

    private String tags;

    private Integer timeOut;
}
