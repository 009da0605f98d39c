/*
 * Holds the logger name that FlowMetricsLogsTable's default logger uses.
 */
package com.pelvonia.asteria.flowmetrics.log;

public class LogUtil {
    public static final String FLOW_METRICS_LOG_NAME = "com.pelvonia.asteria.metrics.FlowMetricsService";
}
