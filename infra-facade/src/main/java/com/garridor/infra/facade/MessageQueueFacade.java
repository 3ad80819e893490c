/*
 * Declares three message-queue operations, each returning a Result that wraps a Boolean outcome.
 */
package com.garridor.infra.facade;

import com.garridor.common.util.result.Result;
import com.garridor.infra.facade.request.MessageQueueRequest;

public interface MessageQueueFacade {

    /**
     * Every argument, retryTimes and status included, is a String, so callers convert counts and
     * status values themselves.
     */
    Result <Boolean> updateConsumerRecordStatusByMessageId(String retryTimes, String topic,
        String tags, String messageId, String applicationName, String status);
    
    /**
     * retryTimes is passed as a String, so callers convert the count themselves.
     */
    Result <Boolean> updateConsumerRecordRetryTimesByTraceId(String traceId, String messageId,
        String applicationName, String retryTimes);

    /**
     * Unlike the other two methods, this one takes a single MessageQueueRequest object rather than
     * separate String arguments.
     */
    Result <Boolean> export(MessageQueueRequest request);


}
