/*
 * Lists the two execution states a job can take: WAIT and PAUSE.
 */
package com.github.evnora.job.core.enums;

/**
 * 任务执行状态
 */
public enum JobExecuteStatusEnum {
    WAIT, PAUSE
}
