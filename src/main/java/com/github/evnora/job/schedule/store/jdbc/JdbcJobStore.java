/*
 * Persists job scheduling data through a JDBC delegate and connection, both taken from
 * JobStoreSupport. Each method gets a connection with getConnection() and passes it, together with
 * its arguments, to one or two delegate calls. A queue entry is created from a job detail looked
 * up by key, and cron or loop settings are then written onto it. Execution logs are created under
 * a generated UUID. Their state, success time, consumer address and retry count are later updated
 * by that id.
 */
package com.github.evnora.job.schedule.store.jdbc;

import com.github.evnora.job.core.enums.JobExecuteStatusEnum;
import com.github.evnora.job.core.exception.JobException;
import com.github.evnora.job.core.wrapper.JobWrapper;
import com.github.evnora.job.core.wrapper.support.CronJobWrapper;
import com.github.evnora.job.core.wrapper.support.LoopJobWrapper;
import com.github.evnora.job.schedule.store.JobStoreSupport;
import com.github.evnora.job.schedule.store.model.JobDetail;
import com.github.evnora.job.schedule.store.model.JobExecuteLog;
import com.github.evnora.job.schedule.store.model.JobExecuteQueue;

import java.sql.Timestamp;
import java.util.List;
import java.util.UUID;

/**
 * <pre>
 *     desc   : JdbcJobStore
 * </pre>
 */
@SuppressWarnings("Duplicates")
public class JdbcJobStore extends JobStoreSupport {

    /**
     * 添加一个任务
     *
     * @param jobWrapper
     * @return
     * @throws JobException
     */
    @Override
    public String addJob(final JobWrapper jobWrapper) throws JobException {

        // 根据任务详情key获取任务详情信息
        JobDetail jobDetail = this.getDelegate().selectJobByKey(this.getConnection(), jobWrapper.getJobKey());

        // 任务详情不存在
        if (jobDetail.getMjdId() == null) {
            // A key with no match is detected by a null mjdId on the returned detail rather than
            // by a null result. The method stops here before any queue row is written.
            throw new JobException("No job key defined as " + jobWrapper.getJobKey() + " was found");
        }

        // The queue row is inserted first so that its id can key the cron or loop update that
        // follows. This insert sits outside the try, so its failures are not rewrapped below.
        String jobQueueId = this.getDelegate().addJobQueue(this.getConnection(), jobDetail.getMjdId(), jobWrapper);

        try {

            // Each cast assumes the execute-away value matches the wrapper's subclass, for example
            // CRON_EXPRESSION with a CronJobWrapper. A mismatch throws ClassCastException, which
            // is caught and rewrapped below. Any other mode writes no extra columns.
            switch (jobWrapper.getJobExecuteAway()) {
                case CRON_EXPRESSION:
                    CronJobWrapper cronJobWrapper = (CronJobWrapper) jobWrapper;
                    this.getDelegate().updateJobQueueCron(this.getConnection(), jobQueueId, cronJobWrapper.getCron());
                    break;
                case LOOP:
                    LoopJobWrapper loopJobWrapper = (LoopJobWrapper) jobWrapper;
                    this.getDelegate().updateJobQueueLoop(this.getConnection(), jobQueueId, loopJobWrapper.getLoopTimes(), loopJobWrapper.getLoopIntervalTime());
                    break;
                default:
                    break;
            }

            return jobQueueId;
        } catch (Exception e) {
            throw new JobException("Execute addJob exception：" + e.getMessage(), e);
        }
    }

    /**
     * 获取任务详情信息
     *
     * @param jobId
     * @return
     * @throws JobException
     */
    @Override
    public JobDetail selectJob(final String jobId) throws JobException {
        return this.getDelegate().selectJobById(this.getConnection(), jobId);
    }

    /**
     * 获取任务队列
     *
     * @param jobQueueId 任务队列ID
     *
     * @return
     * @throws JobException
     */
    @Override
    public JobExecuteQueue selectJobQueueById(final String jobQueueId) throws JobException {
        return this.getDelegate().selectQueueById(this.getConnection(), jobQueueId);
    }

    /**
     * 根据key获取任务队列信息
     *
     * @param jobQueueKey
     * @return
     * @throws JobException
     */
    @Override
    public JobExecuteQueue selectJobQueueByKey(final String jobQueueKey) throws JobException {
        return this.getDelegate().selectQueueByKey(this.getConnection(), jobQueueKey);
    }

    /**
     * 删除一个任务
     *
     * @param jobQueueId 任务队列ID
     * @throws JobException
     */
    @Override
    public void removeJob(final String jobQueueId) throws JobException {
        this.getDelegate().removeJobQueue(this.getConnection(), jobQueueId);
    }

    /**
     * 批量删除任务队列
     *
     * @param jobQueueIds 任务队列ID集合
     * @throws JobException
     */
    @Override
    public void removeJobs(final List<String> jobQueueIds) throws JobException {
        // A null list returns quietly, and an empty list removes nothing.
        if (jobQueueIds == null) {
            return;
        }

        // Removals run one at a time in list order. Because removeJob is called inside a lambda,
        // JobException must be unchecked. A failure stops the loop with the earlier ids already
        // removed.
        jobQueueIds.stream().forEach(jobQueueId -> this.removeJob(jobQueueId));
    }

    /**
     * 暂停一个任务
     *
     * @param jobQueueId 任务队列ID
     * @throws JobException
     */
    @Override
    public void pauseJob(final String jobQueueId) throws JobException {
        JobExecuteQueue jobExecuteQueue = this.getDelegate().selectQueueById(this.getConnection(), jobQueueId);

        // The state update is keyed by the jeqId read back from the fetched row, not by the
        // argument itself.
        this.getDelegate().updateQueueLogState(this.getConnection(), jobExecuteQueue.getJeqId(), JobExecuteStatusEnum.PAUSE.toString());
    }

    /**
     * 启动一个任务
     *
     * @param jobQueueId 任务队列ID
     * @throws JobException
     */
    @Override
    public void startJob(final String jobQueueId) throws JobException {
        JobExecuteQueue jobExecuteQueue = this.getDelegate().selectQueueById(this.getConnection(), jobQueueId);

        // Starting differs from pausing only in the state string written: WAIT instead of PAUSE.
        this.getDelegate().updateQueueLogState(this.getConnection(), jobExecuteQueue.getJeqId(), JobExecuteStatusEnum.WAIT.toString());
    }

    /**
     * 检测单个任务队列是否存在
     *
     * @param jobQueueId 任务队列ID
     * @return
     * @throws JobException
     */
    @Override
    public boolean checkExists(final String jobQueueId) throws JobException {
        JobExecuteQueue jobExecuteQueue = this.getDelegate().selectQueueById(this.getConnection(), jobQueueId);

        // The queue exists only when the delegate returns a non-null queue for the id.
        return jobExecuteQueue != null;
    }

    /**
     * 记录任务执行日志
     *
     * @param jobQueueId 任务队列ID
     * @return
     * @throws JobException
     */
    @Override
    public String addJobLog(final String jobQueueId) throws JobException {
        // The id is generated here so the caller gets it without reading the row back. Only the
        // log id and the queue id are set; the other log fields are left unset.
        String jobLogId = UUID.randomUUID().toString();
        JobExecuteLog jobExecuteLog = new JobExecuteLog();
        jobExecuteLog.setJelId(jobLogId);
        jobExecuteLog.setJelQueueId(jobQueueId);

        this.getDelegate().addLog(this.getConnection(), jobExecuteLog);

        return jobLogId;
    }

    /**
     * 更新任务执行状态
     *
     * @param jobExecuteLogId
     * @param jobState
     * @throws JobException
     */
    @Override
    public void updateJobState(final String jobExecuteLogId, final String jobState) throws JobException {
        this.getDelegate().updateLogState(this.getConnection(), jobExecuteLogId, jobState);
    }

    /**
     * 更新任务执行成功时间
     *
     * @param jobExecuteLogId
     * @throws JobException
     */
    @Override
    public void updateJobExecuteSuccessTime(final String jobExecuteLogId) throws JobException {
        // The success time comes from this JVM's clock at the moment of the call, not from the
        // database.
        this.getDelegate().updateLogSuccessTime(this.getConnection(), jobExecuteLogId, new Timestamp(System.currentTimeMillis()));
    }

    /**
     * 更新任务消费者地址
     *
     * @param jobExecuteLogId
     * @param consumerAddress
     * @throws JobException
     */
    @Override
    public void updateJobExecuteConsumer(final String jobExecuteLogId, final String consumerAddress) throws JobException {
        this.getDelegate().updateLogConsumerAddress(this.getConnection(), jobExecuteLogId, consumerAddress);
    }

    /**
     * 更新任务重试次数
     *
     * @param jobExecuteLogId
     * @param retryTimes
     * @throws JobException
     */
    @Override
    public void updateJobRetryTimes(final String jobExecuteLogId, final int retryTimes) throws JobException {
        this.getDelegate().updateLogRetryCount(this.getConnection(), jobExecuteLogId, retryTimes);
    }
}
