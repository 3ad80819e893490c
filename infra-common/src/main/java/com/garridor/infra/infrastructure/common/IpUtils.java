/*
 * Fetches the host's public IP from an external HTTP API and caches it in a static field, using
 * double-checked locking so concurrent first callers trigger a single request. The call blocks
 * until the response arrives or fails.
 */
package com.garridor.infra.infrastructure.common;

import com.google.common.base.Charsets;
import com.google.gson.JsonParser;
import com.garridor.infra.infrastructure.common.reactor.ReactorHttpUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Mono;

/**
 * @Description : 获取公网ip
 */
public class IpUtils {
    private static final Logger log = LoggerFactory.getLogger(IpUtils.class);

    /**
     * An empty string means the IP has not been fetched yet; volatile makes the value written
     * inside the lock visible to readers that skip it.
     */
    volatile private static String PublicIp = "";

    final private static Object PublicIpLock = new Object();

    public static String getPublicIp() {
        log.info("查询公网Ip");
        // The unlocked check keeps the common path lock-free; the second check inside the lock
        // stops threads that waited on it from fetching again.
        if (StringUtils.isEmpty(PublicIp)) {
            synchronized (PublicIpLock) {
                if (PublicIp == null || PublicIp.isEmpty()) {
                    log.info("获取公网Ip");
                    // The JSON body's "ip" field is read as a string. On any error the failure is
                    // logged and the Mono is empty, so the field becomes null. The next call
                    // treats null as empty and retries, and this call returns null.
                    PublicIp = ReactorHttpUtils
                            .build("https://www.ip.cn")
                            .get()
                            .uri("/api/index?ip=&type=0")
                            .responseSingle((response, byteBufMono) -> byteBufMono.asString(Charsets.UTF_8))
                            .map(body -> {
                                log.info("获取公网Ip:{}", body);
                                return JsonParser.parseString(body).getAsJsonObject().get("ip").getAsString();
                            })
                            .onErrorResume(throwable -> {
                                log.error("获取公网Ip失败", throwable);
                                return Mono.empty();
                            })
                            .blockOptional().orElse(null);
                    log.info("获取公网Ip:{}", PublicIp);
                }
            }
        }
        return PublicIp;
    }
}
