package com.github.evnora.job.core.enums;

/**
 * 任务执行方式
 */
public enum JobExecuteAwayEnum {
    /**
     * 在指定执行时间执行一次
     */
    EXECUTE_TIME,
    /**
     * 按Cron表达式执行
     */
    CRON_EXPRESSION,
    /**
     * 按次数与间隔循环执行
     */
    LOOP
}
