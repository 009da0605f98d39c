/*
 * Supplies PostgreSQL expressions for elapsed milliseconds and for per-unit text keys built with
 * to_char.
 */
package com.pelvonia.asteria.flowmetrics.rdb;

/**
 * PostgreSQL用SQL構文提供クラス
 *
 */
class PostgreSQLSyntaxProvider extends SQLSyntaxProvider {

    @Override
    public String getTimeField() {
        // EXTRACT(EPOCH ...) on the interval gives seconds including the fraction; multiplying by
        // 1000 gives milliseconds, so 1.5 s becomes 1500.
        return "EXTRACT(EPOCH FROM (finished_at - started_at)) * 1000";
    }

    @Override
    public String getAggregateFormat(String dateColumn, FlowMetricsSummaryBuilder.AggregateType aggregateType) {
        switch (aggregateType) {
            case Month:
                return "to_char(" + dateColumn + ", 'YYYYMM')";
            case Week:
                // Pads the week number to two digits after the four-digit year, giving the same
                // key shape as the HSQL form.
                return "to_char(" + dateColumn + ", 'YYYY') || LPAD(to_char(" + dateColumn + ", 'WW'), 2, '0')";
            case Day:
                return "to_char(" + dateColumn + ", 'YYYYMMDD')";
            case Hour:
                return "to_char(" + dateColumn + ", 'YYYYMMDDHH24')";
            default:
                throw new IllegalStateException();
        }
    }

}
