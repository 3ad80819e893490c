/*
 * Builds Reactor Netty HTTP clients. Each build call returns a new client with its own connection
 * pool, optionally bound to a base URL. DownloadClient is one shared client whose connections all
 * pass through a single global traffic-shaping handler. modDownloadLimit changes that handler's
 * limits at runtime.
 */
package com.garridor.infra.infrastructure.common.reactor;

import io.netty.handler.traffic.GlobalTrafficShapingHandler;
import io.netty.resolver.DefaultAddressResolverGroup;

import java.time.Duration;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.netty.http.client.HttpClient;
import reactor.netty.resources.ConnectionProvider;

/**
 * @Description : reactor http client 封装
 */
public class ReactorHttpUtils {


    private static final Logger log = LoggerFactory.getLogger(ReactorHttpUtils.class);


    /**
     * Created with limits 0, which Netty treats as unlimited. This field must stay declared above
     * DownloadClient, because static initializers run in textual order and download() reads it.
     */
    private static final GlobalTrafficShapingHandler DownloadTrafficShapingHandler = buildGlobalTrafficShapingHandler(0, 0);


    /**
     * 构建一个HttpClient, 并指定base url
     *
     * @param baseurl base url
     * @return HttpClient
     */
    public static HttpClient build(final String baseurl) {
        // Each call creates a fresh pool: up to 200 connections, most recently used idle
        // connection reused first, and idle connections closed after 6 s. Waiters are unbounded
        // (-1), each waits at most 10 s, and idle connections are evicted in the background every
        // 120 s.
        ConnectionProvider provider = ConnectionProvider
                .builder("custom")
                .maxConnections(200)
                .lifo()
                .maxIdleTime(Duration.ofSeconds(6))
                .pendingAcquireMaxCount(-1)
                .pendingAcquireTimeout(Duration.ofSeconds(10))
                .evictInBackground(Duration.ofSeconds(120))
                .build();
        // Uses the JDK-based address resolver, and a response may take up to 10 minutes.
        HttpClient client = HttpClient
                .create(provider)
                .resolver(DefaultAddressResolverGroup.INSTANCE)
                .responseTimeout(Duration.ofMinutes(10));
        // With a null or empty base URL, no base is set, so request URIs must be absolute.
        if (StringUtils.isNotEmpty(baseurl)) {
            client = client.baseUrl(baseurl);
        }
        return client;
    }

    public final static HttpClient DownloadClient = download();

    private static HttpClient download() {
        ConnectionProvider provider = ConnectionProvider.builder("custom")
                .maxConnections(200)
                .lifo()
                .maxIdleTime(Duration.ofSeconds(6))
                .pendingAcquireMaxCount(-1)
                .pendingAcquireTimeout(Duration.ofSeconds(10))
                .evictInBackground(Duration.ofSeconds(120))
                .build();
        // The same handler instance is added first in every new connection's pipeline, so the
        // limits apply to all download traffic combined, not per connection. This client sets no
        // response timeout.
        GlobalTrafficShapingHandler globalTrafficShapingHandler = DownloadTrafficShapingHandler;
        return HttpClient
                .create(provider)
                .doOnConnected((connection) -> {
                    connection.addHandlerFirst(globalTrafficShapingHandler);
                })
                .resolver(DefaultAddressResolverGroup.INSTANCE);
    }


    /**
     * Values are passed to Netty as bytes per second without the 128000 scaling used at creation;
     * for example, (0, 1024) leaves writes unlimited and caps reads at 1024 bytes/s.
     */
    public static void modDownloadLimit(int writeLimit, int readLimit) {
        DownloadTrafficShapingHandler.setWriteLimit(writeLimit);
        DownloadTrafficShapingHandler.setReadLimit(readLimit);
    }


    /**
     * Each unit of limit is scaled to 128000 bytes/s, so 2 becomes 256000 and 0 stays 0
     * (unlimited). Counters are checked every 1000 ms, and a single delay is capped at 6000 ms.
     */
    private static GlobalTrafficShapingHandler buildGlobalTrafficShapingHandler(int writeLimit, int readLimit) {
        log.info("创建全局限流 writeLimit:{}, readLimit:{}", writeLimit, readLimit);
        writeLimit = 128000 * writeLimit;
        readLimit = 128000 * readLimit;
        return new GlobalTrafficShapingHandler(
                Executors.newSingleThreadScheduledExecutor(r -> {
                    Thread thread = new Thread(r);
                    thread.setName("global-traffic-shaper-executor");
                    thread.setDaemon(true);
                    return thread;
                }),
                writeLimit,
                readLimit,
                1000,
                6000
        );
    }
}
