/*
 * Tests JdbcJobStore against a MariaDB database on localhost. The schema loads once from
 * job-store.sql, and every test starts from two job_detail rows: detail-1 with job-1, ROUND and
 * weight 3, and detail-2 with job-2, RANDOM and weight 5. Results are read back through the store
 * or through the raw helpers execute and value. Those helpers close their connection with
 * try-with-resources, so they never starve the pool themselves.
 */
package com.github.evnora.job.schedule.store.jdbc;

import com.github.evnora.job.core.enums.JobExecuteAwayEnum;
import com.github.evnora.job.core.exception.JobException;
import com.github.evnora.job.core.wrapper.JobWrapper;
import com.github.evnora.job.core.wrapper.support.CronJobWrapper;
import com.github.evnora.job.core.wrapper.support.LoopJobWrapper;
import com.github.evnora.job.schedule.store.model.JobExecuteQueue;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mariadb.jdbc.MariaDbPoolDataSource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * Runs on a pool of one connection, so a call that leaks its connection makes the next one fail.
 */
class JdbcJobStoreTest {

    private static MariaDbPoolDataSource dataSource;

    private final JdbcJobStore store = new JdbcJobStore();

    @BeforeAll
    static void loadSchema() throws Exception {
        // maxPoolSize=1 is what makes a leaked connection visible; connectTimeout bounds the wait,
        // in milliseconds, when no server answers.
        dataSource = new MariaDbPoolDataSource("jdbc:mariadb://localhost:3306/test?user=root&maxPoolSize=1&connectTimeout=5000");
        String schema = new String(JdbcJobStoreTest.class.getResourceAsStream("/job-store.sql").readAllBytes(), StandardCharsets.UTF_8);
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            // The script is split on every ';', so it must not contain ';' inside string literals
            // or comments; blank pieces, such as the text after the last ';', are skipped.
            for (String sql : schema.split(";")) {
                if (!sql.isBlank()) {
                    statement.execute(sql);
                }
            }
        }
    }

    @AfterAll
    static void closePool() {
        dataSource.close();
    }

    @BeforeEach
    void jobDetails() throws SQLException {
        // Clearing all three tables keeps each test free of rows left by earlier tests.
        execute("DELETE FROM job_execute_log");
        execute("DELETE FROM job_execute_queue");
        execute("DELETE FROM job_detail");
        // The two details differ in key, strategy and weight, so a test can tell which one a queue
        // copied from, e.g. job-2 gives RANDOM and 5.
        execute("INSERT INTO job_detail (mjd_id, mjd_job_key, mjd_lb_strategy, mjd_lb_weight) VALUES ('detail-1', 'job-1', 'ROUND', 3)");
        execute("INSERT INTO job_detail (mjd_id, mjd_job_key, mjd_lb_strategy, mjd_lb_weight) VALUES ('detail-2', 'job-2', 'RANDOM', 5)");
        // Set on every run because each test has a fresh store.
        store.setDataSource(dataSource);
    }

    @Test
    void addJobStoresPlainCronAndLoopQueues() {
        JobWrapper plain = wrap(new JobWrapper(), "job-1", "queue-1", JobExecuteAwayEnum.EXECUTE_TIME);
        plain.setJobExecuteParam("{\"a\":1}");
        plain.setRetryCount(2);
        plain.setExecuteTime(Timestamp.valueOf("2026-01-02 03:04:05.678"));
        CronJobWrapper cron = wrap(new CronJobWrapper(), "job-2", "queue-2", JobExecuteAwayEnum.CRON_EXPRESSION);
        cron.setCron("0 0/5 * * * ?");
        LoopJobWrapper loop = wrap(new LoopJobWrapper(), "job-1", "queue-3", JobExecuteAwayEnum.LOOP);
        loop.setLoopTimes(4);
        loop.setLoopIntervalTime(1500);

        JobExecuteQueue plainQueue = store.selectJobQueueById(store.addJob(plain));
        // jeqCron is expected to be null because a plain JobWrapper carries no cron.
        assertThat(plainQueue).extracting("jeqQueueKey", "jeqJobKey", "jeqExecuteAway", "jeqExecuteParam", "jeqLbStrategy", "jeqLbWeight",
                "jeqRetryCount", "jeqExecuteTime", "jeqCron").containsExactly("queue-1", "job-1", "EXECUTE_TIME", "{\"a\":1}", "ROUND", 3,
                2, plain.getExecuteTime(), null);
        // The creation time comes from CURRENT_TIMESTAMP(3) in the insert, so only its presence is
        // checked.
        assertThat(plainQueue.getJeqCreateTime()).isNotNull();
        assertThat(store.selectJobQueueById(store.addJob(cron))).extracting("jeqJobKey", "jeqLbStrategy", "jeqCron")
                .containsExactly("job-2", "RANDOM", "0 0/5 * * * ?");
        // The interval set as 1500 must read back from the millis column unchanged.
        assertThat(store.selectJobQueueById(store.addJob(loop))).extracting("jeqExecuteAway", "jeqLoopTimes", "jeqLoopIntervalMillis")
                .containsExactly("LOOP", 4, 1500);
    }

    @Test
    void addJobRefusesUnknownKeyAndWrapsMismatchedWrapper() throws SQLException {
        // An unknown job key must fail with a message naming the key and must leave the queue
        // table empty.
        assertThatThrownBy(() -> store.addJob(wrap(new JobWrapper(), "missing", "queue-1", JobExecuteAwayEnum.EXECUTE_TIME)))
                .isInstanceOf(JobException.class).hasMessageContaining("missing");
        assertThat(value("SELECT COUNT(*) FROM job_execute_queue")).isEqualTo("0");
        // A plain JobWrapper marked LOOP must fail with the resulting ClassCastException wrapped
        // in JobException.
        assertThatThrownBy(() -> store.addJob(wrap(new JobWrapper(), "job-1", "queue-2", JobExecuteAwayEnum.LOOP)))
                .isInstanceOf(JobException.class).hasCauseInstanceOf(ClassCastException.class);
    }

    @Test
    void selectsJobDetailAndQueueByKey() {
        String queueId = store.addJob(wrap(new JobWrapper(), "job-2", "queue-1", JobExecuteAwayEnum.EXECUTE_TIME));

        assertThat(store.selectJob("detail-2").getMjdJobKey()).isEqualTo("job-2");
        // A missing detail id gives an object with a null id, while a missing queue key gives null
        // itself.
        assertThat(store.selectJob("missing").getMjdId()).isNull();
        assertThat(store.selectJobQueueByKey("queue-1").getJeqId()).isEqualTo(queueId);
        assertThat(store.selectJobQueueByKey("missing")).isNull();
    }

    @Test
    void checkExistsAndRemoveJobs() {
        String first = store.addJob(wrap(new JobWrapper(), "job-1", "queue-1", JobExecuteAwayEnum.EXECUTE_TIME));
        String second = store.addJob(wrap(new JobWrapper(), "job-1", "queue-2", JobExecuteAwayEnum.EXECUTE_TIME));
        String third = store.addJob(wrap(new JobWrapper(), "job-1", "queue-3", JobExecuteAwayEnum.EXECUTE_TIME));

        assertThat(store.checkExists(first)).isTrue();
        store.removeJob(first);
        assertThat(store.checkExists(first)).isFalse();
        // A null list must not throw.
        store.removeJobs(null);
        store.removeJobs(Arrays.asList(second, third));
        assertThat(store.checkExists(second)).isFalse();
        assertThat(store.checkExists(third)).isFalse();
    }

    @Test
    void pauseAndStartSetTheStatesOfTheQueueLogs() throws SQLException {
        String queueId = store.addJob(wrap(new JobWrapper(), "job-1", "queue-1", JobExecuteAwayEnum.EXECUTE_TIME));
        String otherQueueId = store.addJob(wrap(new JobWrapper(), "job-1", "queue-2", JobExecuteAwayEnum.EXECUTE_TIME));
        store.addJobLog(queueId);
        store.addJobLog(queueId);
        String otherLogId = store.addJobLog(otherQueueId);

        store.pauseJob(queueId);
        // Pausing must touch only the two logs of queueId; the other queue's log keeps its null
        // state.
        assertThat(value("SELECT COUNT(*) FROM job_execute_log WHERE jel_state = 'PAUSE' AND jel_queue_id = ?", queueId)).isEqualTo("2");
        assertThat(value("SELECT jel_state FROM job_execute_log WHERE jel_id = ?", otherLogId)).isNull();
        store.startJob(queueId);
        // Counting over the whole table shows that only those two logs became WAIT, not the other
        // queue's log.
        assertThat(value("SELECT COUNT(*) FROM job_execute_log WHERE jel_state = 'WAIT'")).isEqualTo("2");
    }

    @Test
    void addJobLogAndUpdateItsColumns() throws SQLException {
        String queueId = store.addJob(wrap(new JobWrapper(), "job-1", "queue-1", JobExecuteAwayEnum.EXECUTE_TIME));
        String logId = store.addJobLog(queueId);
        String otherLogId = store.addJobLog(queueId);

        store.updateJobState(logId, "SUCCESS");
        store.updateJobExecuteSuccessTime(logId);
        store.updateJobExecuteConsumer(logId, "consumer-1:8080");
        store.updateJobRetryTimes(logId, 3);

        // CONCAT_WS joins the columns into one string so a single query checks all four updates;
        // the final 1 is the IS NOT NULL test on the success time.
        assertThat(value("SELECT CONCAT_WS('|', jel_queue_id, jel_state, jel_consumer_address, jel_retry_count, jel_success_time IS NOT NULL)"
                + " FROM job_execute_log WHERE jel_id = ?", logId)).isEqualTo(queueId + "|SUCCESS|consumer-1:8080|3|1");
        // The second log of the same queue must keep a null state, so the updates must act on the
        // log id, not the queue id.
        assertThat(value("SELECT jel_state FROM job_execute_log WHERE jel_id = ?", otherLogId)).isNull();
    }

    private static <T extends JobWrapper> T wrap(T jobWrapper, String jobKey, String queueKey, JobExecuteAwayEnum executeAway) {
        jobWrapper.setJobKey(jobKey);
        jobWrapper.setJobQueueKey(queueKey);
        jobWrapper.setJobExecuteAway(executeAway);
        return jobWrapper;
    }

    private static void execute(String sql) throws SQLException {
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    /**
     * Gives the first column of the first row as text, or null when there is no row or the value
     * is NULL; e.g. COUNT(*) gives "2".
     */
    private static String value(String sql, Object... params) throws SQLException {
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = statement.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
