package com.github.evnora.job.schedule.store.model;

import java.sql.Timestamp;

/**
 * Job Execute Log Entity
 */
@lombok.Data
public class JobExecuteLog {
    /**
     * 系统生成ID
     */
    private String jelId;
    /**
     * 调度队列ID
     */
    private String jelScheduleId;
    /**
     * 执行队列ID
     */
    private String jelQueueId;
    /**
     * 调度器命名空间
     */
    private String jelNamespace;
    /**
     * 消费者应用运行地址
     */
    private String jelConsumerAddress;
    /**
     * 开始消费时间
     */
    private Timestamp jelStartTime;
    /**
     * 失败重试计数
     */
    private int jelRetryCount;
    /**
     * 消费成功时间
     */
    private Timestamp jelSuccessTime;
    /**
     * 执行队列状态
     */
    private String jelState;
    /**
     * 备注信息
     */
    private String jelMark;
}
