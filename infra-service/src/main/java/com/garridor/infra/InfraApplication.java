/*
 * Boots the Spring application, scans the MyBatis mapper package and binds RocketProperties as
 * configuration properties. It also defines two Aliyun client beans from configuration. The
 * machine translation Config and the OSS client read the same access key id and secret, but each
 * reads its own endpoint property, so both services share one credential pair.
 */
package com.garridor.infra;

import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.teaopenapi.models.Config;
import com.garridor.infra.infrastructure.vo.rocketmq.RocketProperties;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

/**
 * Starts the service: its beans, MySQL, Redis, and the facades exported over Dubbo.
 */
@SpringBootApplication
@MapperScan("com.garridor.infra.infrastructure.service.mybatis.mapper")
@EnableConfigurationProperties(RocketProperties.class)
public class InfraApplication {

    public static void main(String[] args) {
        SpringApplication.run(InfraApplication.class, args);
    }

    /**
     * The Aliyun machine translation client's settings.
     */
    @Bean
    public Config aliyunConfig(@Value("${aliyun.access-key-id}") String accessKeyId, @Value("${aliyun.access-key-secret}") String accessKeySecret,
                               @Value("${aliyun.mt.endpoint}") String endpoint, @Value("${aliyun.protocol:https}") String protocol) {
        // Protocol falls back to https when aliyun.protocol is unset. The endpoint has no default,
        // so startup fails if aliyun.mt.endpoint cannot be resolved.
        return new Config().setAccessKeyId(accessKeyId).setAccessKeySecret(accessKeySecret).setEndpoint(endpoint).setProtocol(protocol);
    }

    /**
     * Spring calls shutdown on the OSS client when the context closes, which releases the client's
     * connections.
     */
    @Bean(destroyMethod = "shutdown")
    public OSS ossClient(@Value("${aliyun.access-key-id}") String accessKeyId, @Value("${aliyun.access-key-secret}") String accessKeySecret,
                         @Value("${aliyun.oss.endpoint}") String endpoint) {
        return new OSSClientBuilder().build(endpoint, accessKeyId, accessKeySecret);
    }
}
