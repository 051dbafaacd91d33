package com.github.evnora.job.core.wrapper.support;

import com.github.evnora.job.core.wrapper.JobWrapper;

/**
 * A job executed a number of times at an interval.
 */
@lombok.Getter
@lombok.Setter
public class LoopJobWrapper extends JobWrapper {
    /**
     * 任务循环次数
     */
    private int loopTimes;
    /**
     * 任务循环间隔(毫秒)
     */
    private int loopIntervalTime;
}
