package com.github.evnora.job.registry.store.resource;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;

/**
 * Resources the registry keeps in memory.
 */
public class RegistryResource {

    /**
     * 消费者注册的任务Key
     */
    @Getter
    private static final Set<String> CONSUMER_JOB_KEYS = ConcurrentHashMap.newKeySet();
}
