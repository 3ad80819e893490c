package com.garridor.infra;

import java.io.IOException;

import org.apache.dubbo.config.ReferenceConfig;
import org.apache.dubbo.rpc.service.GenericService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

import local.rocketmq.LocalRocketMQ;
import standin.aliyun.AliyunStandIn;

/**
 * The started service, shared by the tests: one context against MariaDB, Redis, ZooKeeper, the
 * Aliyun stand-in and a RocketMQ name server and broker in-process.
 */
@SpringBootTest
public abstract class ServiceTestBase {

    static {
        try {
            AliyunStandIn.start(18080);
        } catch (IOException e) {
            // already listening: the README's stand-in
        }
        try {
            LocalRocketMQ.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Autowired
    protected JdbcTemplate jdbcTemplate;

    /**
     * A generic Dubbo reference that goes over the network, as the client library makes it.
     */
    protected GenericService generic(String interfaceName) {
        ReferenceConfig<GenericService> reference = new ReferenceConfig<>();
        reference.setInterface(interfaceName);
        reference.setGeneric(true);
        reference.setScope("remote");
        reference.setTimeout(10_000);
        return reference.get();
    }
}
