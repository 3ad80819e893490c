/*
 * Binds the rocketmq.endpoints setting from Spring configuration.
 */
package com.garridor.infra.infrastructure.vo.rocketmq;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "rocketmq")
@Data
public class RocketProperties {

    /**
     * 接入地址
     */
    private String endpoints;

}
