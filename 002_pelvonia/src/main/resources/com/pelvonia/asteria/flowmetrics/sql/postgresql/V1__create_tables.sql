-- Flow metrics tables (flowmetrics.rdb.FlowMetricsLogsTable, FlowMetricsSummaryTable); times in UTC
CREATE TABLE flow_metrics_logs (
    id BIGSERIAL PRIMARY KEY,
    flow_name VARCHAR(1024) NOT NULL,
    trigger_type VARCHAR(64),
    trigger_name VARCHAR(1024),
    request_id VARCHAR(256),
    status VARCHAR(16),
    end_component VARCHAR(1024),
    started_at TIMESTAMP NOT NULL,
    finished_at TIMESTAMP,
    created_at TIMESTAMP
);
CREATE INDEX flow_metrics_logs_started_at ON flow_metrics_logs (started_at);
CREATE TABLE flow_metrics_summary (
    id BIGSERIAL PRIMARY KEY,
    flow_name VARCHAR(1024) NOT NULL,
    trigger_type VARCHAR(64),
    trigger_name VARCHAR(1024),
    target_date TIMESTAMP NOT NULL,
    run_count INT,
    average_elapsed_time BIGINT,
    min_elapsed_time BIGINT,
    max_elapsed_time BIGINT,
    created_at TIMESTAMP,
    status VARCHAR(16)
);
CREATE INDEX flow_metrics_summary_target_date ON flow_metrics_summary (target_date);
