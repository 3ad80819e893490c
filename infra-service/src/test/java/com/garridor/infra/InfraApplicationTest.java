/*
 * Calls MessageQueueFacade.export through a Dubbo generic invocation, passing the request as a
 * plain map, and then checks the stored row with jdbcTemplate.
 */
package com.garridor.infra;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * The service boots against MariaDB, Redis and ZooKeeper and answers a generic Dubbo call made
 * over the network, as the client library makes it.
 */
class InfraApplicationTest extends ServiceTestBase {

    @Test
    void exportOverDubboStoresRecord() {
        String traceId = UUID.randomUUID().toString();
        // Generic invocation builds the MessageQueueRequest from this map by property name, so
        // each key must match a request property.
        Map<String, Object> param = new HashMap<>();
        param.put("traceId", traceId);
        param.put("topic", "order");
        param.put("tags", "created");
        param.put("messageId", "m-" + traceId);
        param.put("message", "{}");
        param.put("kind", "producer");
        param.put("applicationName", "order");

        Object result = generic("com.garridor.infra.facade.MessageQueueFacade")
                .$invoke("export", new String[]{"com.garridor.infra.facade.request.MessageQueueRequest"}, new Object[]{param});

        // The generic call returns the Result as a map, so success is read from its data entry.
        assertThat(((Map<?, ?>) result).get("data")).isEqualTo(Boolean.TRUE);
        assertThat(jdbcTemplate.queryForList("select status, check_status from message_queue_record where trace_id = ?", traceId))
                .singleElement().satisfies(row -> {
                    // A newly exported producer record starts with status send and check_status
                    // uncheck.
                    assertThat(row.get("status")).isEqualTo("send");
                    assertThat(row.get("check_status")).isEqualTo("uncheck");
                });
    }
}
