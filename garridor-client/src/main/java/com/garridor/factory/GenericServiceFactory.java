/*
 * Hands out Dubbo generic-service proxies by interface name. Each name gets one cached
 * ReferenceConfig, built with the injected application config as a generic, asynchronous reference
 * with a 5000 ms timeout. get() is called again on every request.
 */
package com.garridor.factory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.dubbo.config.ApplicationConfig;
import org.apache.dubbo.config.ReferenceConfig;
import org.apache.dubbo.rpc.service.GenericService;
import org.springframework.stereotype.Service;

/**
 * 泛化服务工厂
 */
@Service
public class GenericServiceFactory {
    /**
     * Holds one ReferenceConfig per interface name, reused on later calls. get() is still called
     * on every request.
     */
    private final Map<String, ReferenceConfig<GenericService>> referenceConfigMap = new ConcurrentHashMap<>();
    private final ApplicationConfig applicationConfig;
    public GenericServiceFactory(ApplicationConfig applicationConfig) {
        this.applicationConfig = applicationConfig;
    }

    public GenericService getGenericService(String interfaceName) {
        // The key is the interface name alone, so every caller of a name shares one configuration.
        ReferenceConfig<GenericService> referenceConfig = referenceConfigMap.get(interfaceName);
        if (referenceConfig==null) {
            referenceConfig = new ReferenceConfig<>();
            referenceConfig.setApplication(applicationConfig);
            referenceConfig.setInterface(interfaceName);
            referenceConfig.setGeneric(true);
            // Generic calls through this reference are asynchronous, with a 5000 ms timeout.
            referenceConfig.setAsync(true);
            referenceConfig.setTimeout(5000);
            // If two threads build a reference for the same new name, putIfAbsent keeps the first
            // one stored, and the other thread drops its own and uses the cached one.
            ReferenceConfig<GenericService> cached = referenceConfigMap.putIfAbsent(interfaceName, referenceConfig);
            referenceConfig = cached == null ? referenceConfig : cached;
        }

        return referenceConfig.get();
    }
}
