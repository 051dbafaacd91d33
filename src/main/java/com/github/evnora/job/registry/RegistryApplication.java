/*
 * Boots the registry as a Spring Boot application and gives Jersey a ResourceConfig that serves
 * RedisInstanceRegistry as its only resource.
 */
package com.github.evnora.job.registry;

import com.github.evnora.job.registry.support.redis.RedisInstanceRegistry;

import org.glassfish.jersey.server.ResourceConfig;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * Starts the registry server: {@link RedisInstanceRegistry} under /registry, on Redis.
 */
@SpringBootApplication
public class RegistryApplication {

    @Bean
    public ResourceConfig resourceConfig() {
        // Only RedisInstanceRegistry is registered, so every route the tests call, such as
        // /registry/register and /registry/instance/{name}, comes from that one class.
        return new ResourceConfig(RedisInstanceRegistry.class);
    }

    public static void main(String[] args) {
        SpringApplication.run(RegistryApplication.class, args);
    }
}
