package com.github.evnora.job.core.http.model.request;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An instance that registers with the registry: a consumer with the job keys it serves, or a scheduler.
 */
@lombok.Data
public class InstanceInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 实例名称
     */
    private String instanceName;
    /**
     * 实例类型
     */
    private InstanceType instanceType;
    /**
     * 实例状态
     */
    private InstanceStatus instanceStatus;
    /**
     * 最后一次心跳时间(毫秒)
     */
    private long lastHeartBeatMilliseconds;
    /**
     * 消费者提供的任务Key
     */
    private List<String> jobKeys = new ArrayList<>();

    public enum InstanceType {
        CONSUMER, SCHEDULER
    }

    public enum InstanceStatus {
        UP, DOWN
    }
}
