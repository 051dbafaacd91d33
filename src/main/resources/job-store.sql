-- Tables of the JDBC job store, for MariaDB and MySQL.

CREATE TABLE IF NOT EXISTS job_detail (
    mjd_id          VARCHAR(64) NOT NULL PRIMARY KEY,
    mjd_job_key     VARCHAR(255) NOT NULL,
    mjd_lb_strategy VARCHAR(64),
    mjd_lb_weight   INT NOT NULL DEFAULT 0,
    mjd_create_time DATETIME(3),
    mjd_mark        VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS job_execute_queue (
    jeq_id                   VARCHAR(64) NOT NULL PRIMARY KEY,
    jeq_queue_key            VARCHAR(255),
    jeq_job_key              VARCHAR(255),
    jeq_execute_away         VARCHAR(64),
    jeq_execute_param        TEXT,
    jeq_lb_strategy          VARCHAR(64),
    jeq_lb_weight            INT NOT NULL DEFAULT 0,
    jeq_retry_count          INT NOT NULL DEFAULT 0,
    jeq_execute_time         DATETIME(3),
    jeq_cron                 VARCHAR(255),
    jeq_loop_times           INT NOT NULL DEFAULT 0,
    jeq_loop_interval_millis INT NOT NULL DEFAULT 0,
    jeq_create_time          DATETIME(3)
);

CREATE TABLE IF NOT EXISTS job_execute_log (
    jel_id               VARCHAR(64) NOT NULL PRIMARY KEY,
    jel_schedule_id      VARCHAR(64),
    jel_queue_id         VARCHAR(64),
    jel_namespace        VARCHAR(255),
    jel_consumer_address VARCHAR(255),
    jel_start_time       DATETIME(3),
    jel_retry_count      INT NOT NULL DEFAULT 0,
    jel_success_time     DATETIME(3),
    jel_state            VARCHAR(32),
    jel_mark             VARCHAR(255)
);
