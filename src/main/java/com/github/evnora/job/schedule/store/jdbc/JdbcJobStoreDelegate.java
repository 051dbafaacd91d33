/*
 * Runs each job-store statement through one private execute helper, which binds positional
 * parameters, runs an action and closes both statement and connection. Query methods map only the
 * first row, through toJobDetail or toJobExecuteQueue, and update methods drop the affected-row
 * count. Every SQLException becomes a JobException whose message carries the SQL text. Because
 * each call uses up its connection, two calls in a row need two connections, e.g. addJobQueue and
 * then updateJobQueueCron.
 */
package com.github.evnora.job.schedule.store.jdbc;

import com.github.evnora.job.core.exception.JobException;
import com.github.evnora.job.core.wrapper.JobWrapper;
import com.github.evnora.job.schedule.store.model.JobDetail;
import com.github.evnora.job.schedule.store.model.JobExecuteLog;
import com.github.evnora.job.schedule.store.model.JobExecuteQueue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.UUID;

/**
 * The SQL of {@link JdbcJobStore}. Every method closes the connection it is given.
 */
public class JdbcJobStoreDelegate {

    public JobDetail selectJobByKey(Connection connection, String jobKey) throws JobException {
        JobDetail jobDetail = query(connection, "SELECT * FROM job_detail WHERE mjd_job_key = ?", JdbcJobStoreDelegate::toJobDetail, jobKey);
        // A missing key gives an empty JobDetail, not null, so callers must test a field such as
        // getMjdId for null; selectJobById below behaves the same.
        return jobDetail == null ? new JobDetail() : jobDetail;
    }

    public JobDetail selectJobById(Connection connection, String jobId) throws JobException {
        JobDetail jobDetail = query(connection, "SELECT * FROM job_detail WHERE mjd_id = ?", JdbcJobStoreDelegate::toJobDetail, jobId);
        return jobDetail == null ? new JobDetail() : jobDetail;
    }

    /**
     * INSERT ... SELECT copies mjd_job_key, mjd_lb_strategy and mjd_lb_weight from the detail row
     * with that id; if no row matches, nothing is inserted, yet the new UUID is still returned.
     */
    public String addJobQueue(Connection connection, String jobDetailId, JobWrapper jobWrapper) throws JobException {
        // The id is made here, before the insert, so it is known without reading back a generated
        // key.
        String jobQueueId = UUID.randomUUID().toString();
        // Values bind in placeholder order: id, queue key, execution way, param, retry count,
        // execute time, then the detail id for WHERE. The cron and loop columns are left unset
        // here. A null execution way throws NullPointerException at name().
        update(connection, "INSERT INTO job_execute_queue (jeq_id, jeq_queue_key, jeq_job_key, jeq_execute_away, jeq_execute_param,"
                        + " jeq_lb_strategy, jeq_lb_weight, jeq_retry_count, jeq_execute_time, jeq_create_time)"
                        + " SELECT ?, ?, mjd_job_key, ?, ?, mjd_lb_strategy, mjd_lb_weight, ?, ?, CURRENT_TIMESTAMP(3) FROM job_detail WHERE mjd_id = ?",
                jobQueueId, jobWrapper.getJobQueueKey(), jobWrapper.getJobExecuteAway().name(), jobWrapper.getJobExecuteParam(),
                jobWrapper.getRetryCount(), jobWrapper.getExecuteTime(), jobDetailId);
        return jobQueueId;
    }

    /**
     * Fills the cron of a row already inserted; an unknown id changes no row and raises nothing.
     */
    public void updateJobQueueCron(Connection connection, String jobQueueId, String cron) throws JobException {
        update(connection, "UPDATE job_execute_queue SET jeq_cron = ? WHERE jeq_id = ?", cron, jobQueueId);
    }

    /**
     * The interval goes into jeq_loop_interval_millis, so it is in milliseconds, e.g. 1500 for one
     * and a half seconds.
     */
    public void updateJobQueueLoop(Connection connection, String jobQueueId, int loopTimes, int loopIntervalTime) throws JobException {
        update(connection, "UPDATE job_execute_queue SET jeq_loop_times = ?, jeq_loop_interval_millis = ? WHERE jeq_id = ?",
                loopTimes, loopIntervalTime, jobQueueId);
    }

    /**
     * Unlike the detail lookups, a missing queue row gives null.
     */
    public JobExecuteQueue selectQueueById(Connection connection, String jobQueueId) throws JobException {
        return query(connection, "SELECT * FROM job_execute_queue WHERE jeq_id = ?", JdbcJobStoreDelegate::toJobExecuteQueue, jobQueueId);
    }

    /**
     * If several rows share the queue key, only the first row the database returns is mapped.
     */
    public JobExecuteQueue selectQueueByKey(Connection connection, String jobQueueKey) throws JobException {
        return query(connection, "SELECT * FROM job_execute_queue WHERE jeq_queue_key = ?", JdbcJobStoreDelegate::toJobExecuteQueue, jobQueueKey);
    }

    /**
     * Deletes only the queue row; rows in job_execute_log with that queue id are left in place.
     */
    public void removeJobQueue(Connection connection, String jobQueueId) throws JobException {
        update(connection, "DELETE FROM job_execute_queue WHERE jeq_id = ?", jobQueueId);
    }

    /**
     * The caller builds the whole log, id included; the ten values bind in the column order
     * listed.
     */
    public void addLog(Connection connection, JobExecuteLog log) throws JobException {
        update(connection, "INSERT INTO job_execute_log (jel_id, jel_schedule_id, jel_queue_id, jel_namespace, jel_consumer_address,"
                        + " jel_start_time, jel_retry_count, jel_success_time, jel_state, jel_mark) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                log.getJelId(), log.getJelScheduleId(), log.getJelQueueId(), log.getJelNamespace(), log.getJelConsumerAddress(),
                log.getJelStartTime(), log.getJelRetryCount(), log.getJelSuccessTime(), log.getJelState(), log.getJelMark());
    }

    public void updateLogState(Connection connection, String jobExecuteLogId, String state) throws JobException {
        update(connection, "UPDATE job_execute_log SET jel_state = ? WHERE jel_id = ?", state, jobExecuteLogId);
    }

    /**
     * Sets the state of every log row of one queue at once, whereas updateLogState touches a
     * single log by its id.
     */
    public void updateQueueLogState(Connection connection, String jobQueueId, String state) throws JobException {
        update(connection, "UPDATE job_execute_log SET jel_state = ? WHERE jel_queue_id = ?", state, jobQueueId);
    }

    public void updateLogSuccessTime(Connection connection, String jobExecuteLogId, Timestamp successTime) throws JobException {
        update(connection, "UPDATE job_execute_log SET jel_success_time = ? WHERE jel_id = ?", successTime, jobExecuteLogId);
    }

    public void updateLogConsumerAddress(Connection connection, String jobExecuteLogId, String consumerAddress) throws JobException {
        update(connection, "UPDATE job_execute_log SET jel_consumer_address = ? WHERE jel_id = ?", consumerAddress, jobExecuteLogId);
    }

    public void updateLogRetryCount(Connection connection, String jobExecuteLogId, int retryCount) throws JobException {
        update(connection, "UPDATE job_execute_log SET jel_retry_count = ? WHERE jel_id = ?", retryCount, jobExecuteLogId);
    }

    /**
     * getInt reads a SQL NULL weight as 0, so an unset weight and a zero weight look the same.
     */
    private static JobDetail toJobDetail(ResultSet rs) throws SQLException {
        JobDetail jobDetail = new JobDetail();
        jobDetail.setMjdId(rs.getString("mjd_id"));
        jobDetail.setMjdJobKey(rs.getString("mjd_job_key"));
        jobDetail.setMjdLbStrategy(rs.getString("mjd_lb_strategy"));
        jobDetail.setMjdLbWeight(rs.getInt("mjd_lb_weight"));
        jobDetail.setMjdCreateTime(rs.getTimestamp("mjd_create_time"));
        jobDetail.setMjdMark(rs.getString("mjd_mark"));
        return jobDetail;
    }

    /**
     * A SQL NULL in jeq_loop_times or jeq_loop_interval_millis reads as 0 through getInt, while
     * string and timestamp columns such as jeq_cron come back as null.
     */
    private static JobExecuteQueue toJobExecuteQueue(ResultSet rs) throws SQLException {
        JobExecuteQueue queue = new JobExecuteQueue();
        queue.setJeqId(rs.getString("jeq_id"));
        queue.setJeqQueueKey(rs.getString("jeq_queue_key"));
        queue.setJeqJobKey(rs.getString("jeq_job_key"));
        queue.setJeqExecuteAway(rs.getString("jeq_execute_away"));
        queue.setJeqExecuteParam(rs.getString("jeq_execute_param"));
        queue.setJeqLbStrategy(rs.getString("jeq_lb_strategy"));
        queue.setJeqLbWeight(rs.getInt("jeq_lb_weight"));
        queue.setJeqRetryCount(rs.getInt("jeq_retry_count"));
        queue.setJeqExecuteTime(rs.getTimestamp("jeq_execute_time"));
        queue.setJeqCron(rs.getString("jeq_cron"));
        queue.setJeqLoopTimes(rs.getInt("jeq_loop_times"));
        queue.setJeqLoopIntervalMillis(rs.getInt("jeq_loop_interval_millis"));
        queue.setJeqCreateTime(rs.getTimestamp("jeq_create_time"));
        return queue;
    }

    private void update(Connection connection, String sql, Object... params) throws JobException {
        // executeUpdate's row count passes through execute and is then dropped.
        execute(connection, sql, PreparedStatement::executeUpdate, params);
    }

    /**
     * The first row that the query gives, mapped, or null where none does.
     */
    private <T> T query(Connection connection, String sql, SqlFunction<ResultSet, T> mapper, Object... params) throws JobException {
        // The ResultSet is closed here, inside the action, before execute closes the statement and
        // connection; rows after the first are never read.
        return execute(connection, sql, statement -> {
            try (ResultSet rs = statement.executeQuery()) {
                return rs.next() ? mapper.apply(rs) : null;
            }
        }, params);
    }

    private <T> T execute(Connection connection, String sql, SqlFunction<PreparedStatement, T> action, Object... params) throws JobException {
        // Naming the given connection in try-with-resources closes it even when prepareStatement
        // or the action fails. The statement closes first, then the connection.
        try (Connection c = connection; PreparedStatement statement = c.prepareStatement(sql)) {
            // JDBC indexes start at 1, so params[0] binds the first ?; setObject lets the driver
            // pick the SQL type, e.g. for a Timestamp or an int.
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            return action.apply(statement);
        } catch (SQLException e) {
            // Only SQLException is wrapped; a RuntimeException thrown while binding or mapping
            // passes through unchanged.
            throw new JobException("Execute [" + sql + "] fail.", e);
        }
    }

    /**
     * Like java.util.function.Function, but allowed to throw SQLException, so the lambdas over
     * JDBC calls need no try/catch of their own.
     */
    @FunctionalInterface
    private interface SqlFunction<T, R> {
        R apply(T t) throws SQLException;
    }
}
