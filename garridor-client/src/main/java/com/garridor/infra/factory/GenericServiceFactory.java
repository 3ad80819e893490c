/*
 * Builds and caches Dubbo generic-call references, one per interface name, so remote services can
 * be invoked by name without their Java interface on the classpath. The constructor copies only
 * the application name from the Spring Boot Dubbo properties into a fresh ApplicationConfig that
 * every reference shares. getGenericService looks up or creates the reference and returns its
 * proxy.
 */
package com.garridor.infra.factory;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.dubbo.config.ApplicationConfig;
import org.apache.dubbo.config.ReferenceConfig;
import org.apache.dubbo.rpc.service.GenericService;
import org.apache.dubbo.spring.boot.autoconfigure.DubboConfigurationProperties;
import org.springframework.stereotype.Service;

@Service
public class GenericServiceFactory {

    private final Map<String, ReferenceConfig<GenericService>> referenceConfigMap = new ConcurrentHashMap<>();

    private final ApplicationConfig applicationConfig;

    /**
     * Reads the private application field reflectively. A missing field or an access failure
     * aborts bean creation, and a null application value fails on getName.
     */
    public GenericServiceFactory(final DubboConfigurationProperties properties) {
        ApplicationConfig applicationConfig;
        try {
            Field application = properties.getClass().getDeclaredField("application");
            application.setAccessible(true);

            applicationConfig = new ApplicationConfig();
            applicationConfig.setName(((ApplicationConfig) application.get(properties)).getName());
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        this.applicationConfig = applicationConfig;
    }

    public GenericService getGenericService(String interfaceName) {
        return getGenericService(interfaceName, true);
    }

    /**
     * The cache key is the interface name alone, so async and the timeout come from whichever call
     * first creates the entry. Later calls with a different async value get the cached reference
     * unchanged.
     */
    public GenericService getGenericService(String interfaceName, boolean async) {
        ReferenceConfig<GenericService> referenceConfig = referenceConfigMap.get(interfaceName);
        if (referenceConfig == null) {
            referenceConfig = new ReferenceConfig<>();
            referenceConfig.setApplication(applicationConfig);
            referenceConfig.setInterface(interfaceName);
            referenceConfig.setGeneric(true);
            referenceConfig.setAsync(async);
            // Dubbo timeouts are in milliseconds, so this is five seconds per remote call.
            referenceConfig.setTimeout(5_000);

            // A caller that lost the race to the same name uses the reference already cached.
            ReferenceConfig<GenericService> cached = referenceConfigMap.putIfAbsent(interfaceName, referenceConfig);
            referenceConfig = cached == null ? referenceConfig : cached;
        }

        // Two racing callers may each build a ReferenceConfig, but only the cached one reaches
        // get(), so only that one produces a proxy.
        return referenceConfig.get();
    }
}
