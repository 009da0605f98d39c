/*
 * Builds the summary query over the raw rows of flow_metrics_logs. It groups by flow, trigger and
 * a date bucket of started_at, and reports the run count with the average, minimum and maximum of
 * the provider's time expression. In summed mode every row gets the fixed status '-1'. Otherwise a
 * CASE maps status '0' to '0' and every other status to '1', and rows are grouped by that value.
 */
package com.pelvonia.asteria.flowmetrics.rdb;

import java.sql.Connection;

public class FlowMetricsSummaryBuilderFromLogs extends FlowMetricsSummaryBuilder {

    /**
     * Status '0' counts as success. Any other stored value, including '-1', becomes error '1'.
     */
    private static String[] SELECT_COLUMNS_WITH_CASE =
            {"flow_name", "trigger_type", "trigger_name","(CASE status WHEN '0' THEN '0' else '1' end) as error_status"};

    public FlowMetricsSummaryBuilderFromLogs(Connection con) {
        super(con, true);
    }

    @Override
    public String buildSQL() {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ")
                .append(String.join(", ", getSelectColumns()))
                .append(", ").append(getAggregateFormat("started_at")).append(" as day_string")
                .append(", COUNT(*) as cnt")
                .append(", AVG(").append(getTimeField()).append(") AS avg_time")
                .append(", MIN(").append(getTimeField()).append(") AS min_time")
                .append(", MAX(").append(getTimeField()).append(") AS max_time")
                .append(" FROM flow_metrics_logs ");
        appendWhere(sb, "started_at");

        sb.append("GROUP BY ").append(String.join(", ", getGroupByColumns())).append(", day_string ");
        // Grouping by status only outside summed mode is what separates success rows from error
        // rows.
        if (_status != FlowMetricsSummaryBuilder.StatusCondition.SUM) {
            sb.append(", error_status ");
        }
        sb.append("ORDER BY flow_name, " +
               "trigger_type, " +
                "trigger_name, " +
                "day_string");
        if (_status != FlowMetricsSummaryBuilder.StatusCondition.SUM) {
            sb.append(", error_status ");
        }
        return sb.toString();
    }

   /**
    * The aggregated time expression is dialect-specific, so the syntax provider supplies it.
    */
   private String getTimeField(){
        return _syntaxProvider.getTimeField();

    }



    private String[] getSelectColumns(){
        if (_status == StatusCondition.SUM) {
            return SELECT_COLUMNS_WITH_FIXED_STATUS_VALUE;
        }else{
            return SELECT_COLUMNS_WITH_CASE;
        }

    }



    private String[] getGroupByColumns(){
        return GROUP_BY_COLUMNS;
    }
}
