package com.github.evnora.job.schedule.store.model;

import java.sql.Timestamp;

/**
 * Job Detail Entity
 */
@lombok.Data
public class JobDetail {
    /**
     * 系统生成ID
     */
    private String mjdId;
    /**
     * 任务详情KEY
     */
    private String mjdJobKey;
    /**
     * 负载均衡策略
     */
    private String mjdLbStrategy;
    /**
     * 负载均衡权重值
     */
    private int mjdLbWeight;
    /**
     * 数据创建时间
     */
    private Timestamp mjdCreateTime;
    /**
     * 备注信息
     */
    private String mjdMark;
}
