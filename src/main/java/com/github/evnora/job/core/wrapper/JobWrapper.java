package com.github.evnora.job.core.wrapper;

import com.github.evnora.job.core.enums.JobExecuteAwayEnum;

import java.sql.Timestamp;

/**
 * A job to add to the execute queue.
 */
@lombok.Data
public class JobWrapper {
    /**
     * 任务详情KEY
     */
    private String jobKey;
    /**
     * 任务执行队列KEY
     */
    private String jobQueueKey;
    /**
     * 任务执行方式
     */
    private JobExecuteAwayEnum jobExecuteAway;
    /**
     * 任务参数
     */
    private String jobExecuteParam;
    /**
     * 任务重试次数
     */
    private int retryCount;
    /**
     * 任务执行时间
     */
    private Timestamp executeTime;
}
