/*
 * Scheduling record holding an id, address, state and start time. Lombok adds accessors and a
 * builder, and keeps the all-args constructor package-private.
 */
package com.github.evnora.job.schedule.store.model;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

import java.sql.Timestamp;

/**
 * <pre>
 *     desc   : 任务调度计划实体
 * </pre>
 */
@Data
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class JobExecuteSchedule {
    private String jesId;
    private String jesAddress;
    private String jesState;
    private Timestamp jesStartTime;
}
