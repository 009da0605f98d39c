/*
 * Builds the SQL that reads flow metrics from the pre-aggregated flow_metrics_summary table, using
 * the inherited builder state (_aggregateType, _status), column lists and the appendWhere and
 * getAggregateFormat helpers. buildSQL chooses between reading stored rows as they are and a
 * grouped query. Both forms return the same aliases (day_string, cnt, avg_time, min_time,
 * max_time), so one reader can handle either result.
 */
package com.pelvonia.asteria.flowmetrics.rdb;

import java.sql.Connection;

public class FlowMetricsSummaryBuilderFromSummary extends FlowMetricsSummaryBuilder {

    private static String[] SELECT_COLUMNS_WITH_STATUS = new String[] {
            "flow_name",
            "trigger_type",
            "trigger_name",
            "status as error_status",
    };

    public FlowMetricsSummaryBuilderFromSummary(Connection con) {
        super(con, false);
    }

    @Override
    public String buildSQL() {
        // Hourly results with statuses kept apart are read as stored, because each summary row
        // already has an hour-resolution target_date and a status. A coarser unit, or summing
        // across statuses, needs the grouped query.
        if (_aggregateType == AggregateType.Hour && _status != StatusCondition.SUM) {
            return buildDaySQL();
        } else {
            return buildAggregateSQL();
        }
    }

    private String buildDaySQL() {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");
        sb.append(String.join(", ", getSelectColumns()));
        sb.append(", ").append(getAggregateFormat("target_date")).append(" as day_string");
        sb.append(", run_count as cnt");
        sb.append(", average_elapsed_time as avg_time ");
        sb.append(", min_elapsed_time as min_time ");
        sb.append(", max_elapsed_time as max_time ");
        sb.append("FROM flow_metrics_summary ");
        appendWhere(sb, "target_date");

        sb.append(" ORDER BY flow_name, trigger_type, trigger_name, day_string");
        if (_status != StatusCondition.SUM) {
            sb.append(", error_status ");
        }

        return sb.toString();
    }

    private String buildAggregateSQL() {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");
        sb.append(String.join(", ", getSelectColumns()));
        sb.append(", ").append(getAggregateFormat("target_date")).append(" as day_string");
        sb.append(", SUM(run_count) as cnt");
        // Averages are weighted by run count rather than averaged per row. For example, rows of 2
        // runs at 100 ms and 3 runs at 200 ms give (200 + 600) / 5 = 160 ms.
        sb.append(", SUM(run_count * average_elapsed_time) / SUM(run_count) as avg_time ");
        sb.append(", MIN(min_elapsed_time) as min_time ");
        sb.append(", MAX(max_elapsed_time) as max_time ");
        sb.append("FROM flow_metrics_summary ");
        appendWhere(sb, "target_date");

        sb.append("GROUP BY ");
        sb.append(String.join(", ", GROUP_BY_COLUMNS));
        sb.append(", day_string ");
        // With SUM, the fixed-status column list is selected, so the status stays out of both
        // GROUP BY and ORDER BY.
        if (_status != StatusCondition.SUM)  {
            sb.append(", error_status ");
        }

        sb.append("ORDER BY flow_name, trigger_type, trigger_name, day_string");
        if (_status != StatusCondition.SUM) {
            sb.append(", error_status ");
        }

        return sb.toString();
    }


    private String[] getSelectColumns() {
        if (_status != StatusCondition.SUM) {
            return SELECT_COLUMNS_WITH_STATUS;
        } else {
            return SELECT_COLUMNS_WITH_FIXED_STATUS_VALUE;
        }
    }

}
