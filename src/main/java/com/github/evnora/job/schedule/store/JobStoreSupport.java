/*
 * Base for a job store: subclasses supply queue, detail and execution-log operations, and this
 * class hands them connections from a DataSource and a shared JdbcJobStoreDelegate that runs the
 * SQL. getConnection turns the checked SQLException into the unchecked JobException, so every
 * abstract method can declare JobException alone.
 */
package com.github.evnora.job.schedule.store;

import com.github.evnora.job.core.exception.JobException;
import com.github.evnora.job.core.wrapper.JobWrapper;
import com.github.evnora.job.schedule.store.jdbc.JdbcJobStoreDelegate;
import com.github.evnora.job.schedule.store.model.JobDetail;
import com.github.evnora.job.schedule.store.model.JobExecuteQueue;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * The operations of a job store, on the DataSource its caller sets. Each connection it hands out is
 * closed by the delegate call that takes it.
 */
public abstract class JobStoreSupport {

    /**
     * Must be set before any store method runs; with no source set, getConnection throws
     * NullPointerException, not JobException.
     */
    @Setter
    private DataSource dataSource;

    /**
     * The delegate has no fields, so this one instance serves every call the store makes.
     */
    @Getter(AccessLevel.PROTECTED)
    private final JdbcJobStoreDelegate delegate = new JdbcJobStoreDelegate();

    /**
     * 获取数据库连接
     *
     * @return {@link Connection}
     * @throws JobException
     */
    protected Connection getConnection() throws JobException {
        try {
            return dataSource.getConnection();
        } catch (SQLException e) {
            // The message is fixed; the driver's own message survives only in the cause.
            throw new JobException("Get connection fail.", e);
        }
    }

    public abstract String addJob(JobWrapper jobWrapper) throws JobException;

    public abstract JobDetail selectJob(String jobId) throws JobException;

    public abstract JobExecuteQueue selectJobQueueById(String jobQueueId) throws JobException;

    public abstract JobExecuteQueue selectJobQueueByKey(String jobQueueKey) throws JobException;

    public abstract void removeJob(String jobQueueId) throws JobException;

    public abstract void removeJobs(List<String> jobQueueIds) throws JobException;

    public abstract void pauseJob(String jobQueueId) throws JobException;

    public abstract void startJob(String jobQueueId) throws JobException;

    public abstract boolean checkExists(String jobQueueId) throws JobException;

    public abstract String addJobLog(String jobQueueId) throws JobException;

    public abstract void updateJobState(String jobExecuteLogId, String jobState) throws JobException;

    public abstract void updateJobExecuteSuccessTime(String jobExecuteLogId) throws JobException;

    public abstract void updateJobExecuteConsumer(String jobExecuteLogId, String consumerAddress) throws JobException;

    public abstract void updateJobRetryTimes(String jobExecuteLogId, int retryTimes) throws JobException;
}
