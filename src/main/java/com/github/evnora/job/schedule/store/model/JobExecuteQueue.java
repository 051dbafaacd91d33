package com.github.evnora.job.schedule.store.model;

import java.sql.Timestamp;

/**
 * Job Execute Queue Entity
 */
@lombok.Data
public class JobExecuteQueue {
    /**
     * 系统生成ID
     */
    private String jeqId;
    /**
     * 任务执行队列KEY
     */
    private String jeqQueueKey;
    /**
     * 关联的任务KEY
     */
    private String jeqJobKey;
    /**
     * 任务地址
     */
    private String jeqExecuteAway;
    /**
     * 任务参数
     */
    private String jeqExecuteParam;
    /**
     * 负载均衡策略
     */
    private String jeqLbStrategy;
    /**
     * 负载均衡权重值
     */
    private int jeqLbWeight;
    /**
     * 任务重试次数
     */
    private int jeqRetryCount;
    /**
     * 任务执行时间
     */
    private Timestamp jeqExecuteTime;
    /**
     * 任务执行时间Cron表达式
     */
    private String jeqCron;
    /**
     * 任务循环次数
     */
    private int jeqLoopTimes;
    /**
     * 任务循环间隔(毫秒)
     */
    private int jeqLoopIntervalMillis;
    /**
     * 数据创建时间
     */
    private Timestamp jeqCreateTime;
}
