/*
 * Serves a JAX-RS resource under /registry that keeps one record per instance in a single Redis
 * hash, with the instance name as the field. Register, heartbeat and status changes read the whole
 * hash through getInstances, change one record, and write back only that record through
 * flushInstances. The queries also read the whole hash and filter it in memory by comparing the
 * enums' string forms. Consumer registrations also pass their job keys to addConsumerJobKey.
 * getAllJobKeys answers from RegistryResource rather than from Redis. Every endpoint except
 * getAllJobKeys wraps failures in JobException.
 */
package com.github.evnora.job.registry.support.redis;

import com.github.evnora.job.core.exception.JobException;
import com.github.evnora.job.core.http.model.request.InstanceInfo;
import com.github.evnora.job.core.http.model.request.InstanceInfos;
import com.github.evnora.job.core.http.model.request.JobKeys;
import com.github.evnora.job.registry.http.AbstractInstanceRegistry;
import com.github.evnora.job.registry.store.resource.RegistryResource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.util.ObjectUtils;

/**
 * RedisInstanceRegistry is responsible for maintaining the information of the consumer instance in the redis. <br>
 *     RedisInstanceRegistry负责维护redis中消费者实例信息。
 *
 */
@Path("/registry")
public class RedisInstanceRegistry extends AbstractInstanceRegistry {

    /**
     * logger
     */
    static Logger logger = LoggerFactory.getLogger(RedisInstanceRegistry.class);

    /**
     * RedisTemplate
     */
    @Autowired
    private RedisTemplate redisTemplate;

    /**
     * 实例在redis中的key值
     */
    private static final String INSTANCES_KEY = "_MICRO_INSTANCES_";

    /**
     * 注册实例信息
     *
     * @param instanceInfo {@link InstanceInfo}
     */
    @POST
    @Path("/register")
    @Consumes(MediaType.APPLICATION_JSON)
    @Override
    public void register(InstanceInfo instanceInfo) throws JobException {
        try {
            // Validation runs before any write, so if checkInstance throws, nothing is stored and
            // the error reaches the catch below.
            checkInstance(instanceInfo);
            // The record is written before the type check. A later failure in the type comparison
            // or in addConsumerJobKey still leaves the instance stored. Registering an existing
            // name replaces its stored record.
            flushInstances(Collections.singletonMap(instanceInfo.getInstanceName(), instanceInfo));
            // The comparison uses toString on both sides. A null instance type throws here and is
            // wrapped below.
            if (InstanceInfo.InstanceType.CONSUMER
                    .toString()
                    .equals(instanceInfo.getInstanceType().toString())) {
                addConsumerJobKey(instanceInfo.getJobKeys());
            }
        } catch (Exception e) {
            // register is the only method here that logs before rethrowing. Because sendHeartBeat
            // calls it, a failed registration during a heartbeat is logged once and then wrapped
            // twice.
            logger.error("Register instance fail.", e);
            throw new JobException("Register instance fail.", e);
        }
    }

    /***
     * 下线指定实例
     *
     * @param instanceName
     * @throws JobException
     */
    @POST
    @Path("/down/{instanceName}")
    @Override
    public void down(@PathParam("instanceName") String instanceName) {
        try {
            checkInstanceName(instanceName);
            // Going down reuses updateStatus, so it reads the whole hash and then rewrites only
            // this one field.
            updateStatus(instanceName, InstanceInfo.InstanceStatus.DOWN);
        } catch (Exception e) {
            throw new JobException("Down instance fail.", e);
        }
    }

    /**
     * 更新实例状态信息
     *
     * @param instanceStatus 实例状态
     * @param instanceName   实例名称
     * @throws JobException
     */
    @POST
    @Path("/updateStatus/{instanceStatus}")
    @Produces(MediaType.APPLICATION_JSON)
    @Override
    public void updateStatus(String instanceName, @PathParam("instanceStatus") InstanceInfo.InstanceStatus instanceStatus) {
        try {
            checkInstanceName(instanceName);
            // An unknown name gives null here. The next line then throws a NullPointerException,
            // which surfaces as "Update instance status fail.".
            InstanceInfo instanceInfo = getInstances().get(instanceName);
            instanceInfo.setInstanceStatus(instanceStatus);
            // Only this entry is sent back, so the other fields of the hash are left as they are.
            flushInstances(Collections.singletonMap(instanceName, instanceInfo));
        } catch (Exception e) {
            throw new JobException("Update instance status fail.", e);
        }
    }

    /**
     * 发送心跳检测
     *
     * @param instanceInfo {@link InstanceInfo}
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/sync-heart-beat")
    @Override
    public void sendHeartBeat(InstanceInfo instanceInfo) {
        try {
            checkInstance(instanceInfo);
            InstanceInfo instance = getInstances().get(instanceInfo.getInstanceName());
            // For a single object that is not a collection, array or Optional, ObjectUtils.isEmpty
            // is true only for null. An instance not yet in the hash is therefore registered in
            // full from the heartbeat payload.
            if (ObjectUtils.isEmpty(instance)) {
                register(instanceInfo);
            } else {
                // Only the heartbeat time comes from the request. The stored status, type and
                // other fields are kept. For example, a DOWN instance stays DOWN after a
                // heartbeat.
                instance.setLastHeartBeatMilliseconds(instanceInfo.getLastHeartBeatMilliseconds());
                flushInstances(Collections.singletonMap(instance.getInstanceName(), instance));
            }
        } catch (Exception e) {
            throw new JobException("Heart beat fail.", e);
        }
    }

    /**
     * 获取指定实例名称的实例信息
     *
     * @param instanceName 实例名称
     * @return {@link InstanceInfo}
     */
    @GET
    @Path("/instance/{instanceName}")
    @Produces(MediaType.APPLICATION_JSON)
    @Override
    public InstanceInfo getInstance(@PathParam("instanceName") String instanceName) throws JobException {
        try {
            // A missing name returns null instead of throwing.
            return getInstances().get(instanceName);
        } catch (Exception e) {
            throw new JobException("Get instance [" + instanceName + "] fail.", e);
        }
    }

    /**
     * 获取所有实例信息
     *
     * @return 全部实例列表 {@link InstanceInfos}
     */
    @GET
    @Path("/instance/get/all")
    @Produces(MediaType.APPLICATION_JSON)
    @Override
    public InstanceInfos getAllInstances() throws JobException {
        try {
            InstanceInfos instanceInfos = new InstanceInfos();
            // getInstances never returns null, so an empty hash yields an InstanceInfos with no
            // entries.
            getInstances()
                    .values()
                    .stream()
                    .forEach(instanceInfo -> instanceInfos.getInstanceInfos().add(instanceInfo));
            return instanceInfos;
        } catch (Exception e) {
            throw new JobException("Get all instances fail.");
        }
    }

    /**
     * 获取指定类型的实例信息
     *
     * @param instanceType 类型枚举{@link  InstanceInfo.InstanceType}
     * @return 指定类型的实例列表 {@link  InstanceInfos}
     */
    @GET
    @Path("/instance/get/{instanceType}")
    @Produces(MediaType.APPLICATION_JSON)
    @Override
    public InstanceInfos getAllInstances(@PathParam("instanceType") InstanceInfo.InstanceType instanceType) throws JobException {
        try {
            InstanceInfos instanceInfos = new InstanceInfos();
            getInstances()
                    .values()
                    .stream()
                    .forEach(instanceInfo -> {
                        // A record is kept when its type string equals the requested one. A record
                        // with a null type throws, and the whole call fails.
                        if (instanceInfo
                                .getInstanceType()
                                .toString()
                                .equals(instanceType.toString())) {
                            instanceInfos.getInstanceInfos().add(instanceInfo);
                        }
                    });
            return instanceInfos;
        } catch (Exception e) {
            throw new JobException("Get all instances fail.", e);
        }
    }

    /**
     * 获取指定类型与状态的实例信息
     *
     * @param instanceType   类型枚举{@link  InstanceInfo.InstanceType}
     * @param instanceStatus 状态枚举{@link  InstanceInfo.InstanceStatus}
     * @return 指定类型&状态的实例列表 {@link  InstanceInfos}
     */
    @GET
    @Path("/instance/get/{instanceType}/{instanceStatus}")
    @Produces(MediaType.APPLICATION_JSON)
    @Override
    public InstanceInfos getAllInstances(@PathParam("instanceType") InstanceInfo.InstanceType instanceType,
                                         @PathParam("instanceStatus") InstanceInfo.InstanceStatus instanceStatus) throws JobException {
        try {
            InstanceInfos instanceInfos = new InstanceInfos();
            getInstances()
                    .values()
                    .stream()
                    .forEach(instanceInfo -> {
                        // Both checks must pass. For example, CONSUMER with DOWN returns only
                        // consumers that were marked down through updateStatus or down.
                        if (instanceInfo
                                .getInstanceType()
                                .toString()
                                .equals(instanceType.toString())
                                && instanceInfo
                                .getInstanceStatus()
                                .toString()
                                .equals(instanceStatus.toString())) {
                            instanceInfos.getInstanceInfos().add(instanceInfo);
                        }
                    });
            return instanceInfos;
        } catch (Exception e) {
            throw new JobException("Get all instances fail.");
        }
    }

    /**
     * 获取所有调度任务Key映射信息
     *
     * @throws JobException
     */
    @GET
    @Path("/job-key/get/all")
    @Produces(MediaType.APPLICATION_JSON)
    @Override
    public JobKeys getAllJobKeys() throws JobException {
        // There is no try here, so any exception from RegistryResource reaches the caller without
        // being wrapped in JobException.
        return new JobKeys(RegistryResource.getCONSUMER_JOB_KEYS());
    }

    /**
     * 获取Instances
     *
     * @return Instances
     */
    private Map<String, InstanceInfo> getInstances() {
        // entries fetches every field of the hash in one call. The raw RedisTemplate makes the
        // InstanceInfo typing unchecked, so the values are only as typed as the template's hash
        // value serializer makes them.
        Map<String, InstanceInfo> instances = redisTemplate.opsForHash().entries(INSTANCES_KEY);

        // For a map, ObjectUtils.isEmpty is true when it is null or empty. Swapping in a HashMap
        // means callers can always call get or values without a null check.
        if (ObjectUtils.isEmpty(instances)) {
            instances = new HashMap<>(1);
        }

        return instances;
    }

    /**
     * 刷新实例列表到redis中
     *
     * @param instances 实例列表 {@link  Map<String, InstanceInfo>}
     */
    private void flushInstances(Map<String, InstanceInfo> instances) {
        // putAll sets each given entry as a field of the hash, replacing a field with the same
        // name. Fields that are not in the argument stay unchanged, so a single-entry map updates
        // just one instance.
        redisTemplate.opsForHash().putAll(INSTANCES_KEY, instances);
    }

}
