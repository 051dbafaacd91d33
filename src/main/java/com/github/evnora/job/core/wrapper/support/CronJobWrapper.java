package com.github.evnora.job.core.wrapper.support;

import com.github.evnora.job.core.wrapper.JobWrapper;

/**
 * A job executed by a cron expression.
 */
@lombok.Getter
@lombok.Setter
public class CronJobWrapper extends JobWrapper {
    /**
     * 任务执行时间Cron表达式
     */
    private String cron;
}
