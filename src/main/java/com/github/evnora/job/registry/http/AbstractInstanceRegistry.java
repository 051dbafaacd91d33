/*
 * Declares the registry operations a subclass must serve, covering instance registration, status
 * changes, heartbeats, lookups and the consumer job-key list. It also supplies the checks those
 * operations share and a way to record consumer job keys. checkInstance calls checkInstanceName,
 * so a null instance and a blank name both fail the same way, with an unchecked JobException.
 * addConsumerJobKey writes into the static set in RegistryResource, so every subclass in the same
 * JVM sees the same keys.
 */
package com.github.evnora.job.registry.http;

import com.github.evnora.job.core.exception.JobException;
import com.github.evnora.job.core.http.model.request.InstanceInfo;
import com.github.evnora.job.core.http.model.request.InstanceInfos;
import com.github.evnora.job.core.http.model.request.JobKeys;
import com.github.evnora.job.registry.store.resource.RegistryResource;

import java.util.List;

import org.springframework.util.StringUtils;

/**
 * The routes of an instance registry, and the checks they share.
 */
public abstract class AbstractInstanceRegistry {

    public abstract void register(InstanceInfo instanceInfo) throws JobException;

    public abstract void down(String instanceName);

    public abstract void updateStatus(String instanceName, InstanceInfo.InstanceStatus instanceStatus);

    public abstract void sendHeartBeat(InstanceInfo instanceInfo);

    public abstract InstanceInfo getInstance(String instanceName) throws JobException;

    public abstract InstanceInfos getAllInstances() throws JobException;

    public abstract InstanceInfos getAllInstances(InstanceInfo.InstanceType instanceType) throws JobException;

    public abstract InstanceInfos getAllInstances(InstanceInfo.InstanceType instanceType,
                                                  InstanceInfo.InstanceStatus instanceStatus) throws JobException;

    public abstract JobKeys getAllJobKeys() throws JobException;

    /**
     * 校验实例信息
     *
     * @param instanceInfo {@link InstanceInfo}
     */
    protected void checkInstance(InstanceInfo instanceInfo) {
        // A null instance is refused before its name is read, which would otherwise throw
        // NullPointerException.
        if (instanceInfo == null) {
            throw new JobException("Instance is required.");
        }
        checkInstanceName(instanceInfo.getInstanceName());
    }

    /**
     * 校验实例名称
     *
     * @param instanceName 实例名称
     */
    protected void checkInstanceName(String instanceName) {
        // hasText rejects null, the empty string and whitespace-only names such as " ".
        if (!StringUtils.hasText(instanceName)) {
            throw new JobException("Instance name is required.");
        }
    }

    /**
     * 添加消费者的任务Key
     *
     * @param jobKeys 任务Key
     */
    protected void addConsumerJobKey(List<String> jobKeys) {
        // The target is a static set backed by ConcurrentHashMap, so a key served by two consumers
        // is held once. A null list, or a null key in it, throws NullPointerException.
        RegistryResource.getCONSUMER_JOB_KEYS().addAll(jobKeys);
    }
}
