/*
 * Totals the per-queue offsets of one topic: read and max offsets are each summed over all queues,
 * and unread is their difference. A null or empty queue list gives zero for every total.
 */
package com.garridor.infra.infrastructure.vo.rocketmq;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import lombok.Builder;
import lombok.Getter;

@Builder(toBuilder = true)
@Getter
public class TopicOffset {

    private final String topic;

    private final List<QueueOffset> queueOffsets;

    public long getReadOffset() {
        return getQueueOffsets().stream()
                .map(QueueOffset::getReadOffset)
                .reduce(Long::sum).orElse(0L);
    }

    public long getMaxOffset() {
        return getQueueOffsets().stream()
                .map(QueueOffset::getMaxOffset)
                .reduce(Long::sum).orElse(0L);
    }

    public List<QueueOffset> getQueueOffsets() {
        return Optional.ofNullable(queueOffsets)
                .orElseGet(Collections::emptyList);
    }

    /**
     * For example, queues (max 100, read 60) and (max 50, read 50) give 150 − 110 = 40.
     */
    public long getUnreadOffset() {
        return getMaxOffset() - getReadOffset();
    }

    @Builder
    @Getter
    public static class QueueOffset {

        private final int queueId;

        private final long maxOffset;

        private final long readOffset;

    }

}
