package com.garridor.infra.facade;

import com.garridor.common.util.result.Result;
import com.garridor.infra.facade.request.MessageQueueRequest;

public interface MessageQueueFacade {

    Result <Boolean> updateConsumerRecordStatusByMessageId(String Topic, String group,
        String traceId, String originStatus, String status, String remark);
    
    /**
     * retryTimes is passed as a String, so callers convert the count themselves.
     */
    Result <Boolean> updateConsumerRecordRetryTimesByTraceId(String Topic, String group,
        String traceId, String retryTimes);

    Result <Boolean> export(MessageQueueRequest request);


}
