/*
 * Supplies MySQL expressions for elapsed milliseconds and for per-unit text keys built with
 * DATE_FORMAT.
 */
package com.pelvonia.asteria.flowmetrics.rdb;

/**
 * MySQL用SQL構文提供クラス
 *
 */
class MySQLSyntaxProvider extends SQLSyntaxProvider {

    @Override
    public String getTimeField() {
        // The MICROSECOND difference divided by 1000 gives milliseconds and keeps sub-millisecond
        // parts as a fraction: 1500 µs becomes 1.5.
        return "TIMESTAMPDIFF(MICROSECOND, started_at, finished_at) / 1000";
    }

    @Override
    public String getAggregateFormat(String dateColumn, FlowMetricsSummaryBuilder.AggregateType aggregateType) {
        switch (aggregateType) {
            case Month:
                return "DATE_FORMAT(" + dateColumn + ", '%Y%m')";
            case Week:
                // %u is the two-digit week of the year with Monday as the first day, ranging 00 to
                // 53, so these week keys need not match the to_char week keys of the other
                // dialects.
                return "DATE_FORMAT(" + dateColumn + ", '%Y%u')";
            case Day:
                return "DATE_FORMAT(" + dateColumn + ", '%Y%m%d')";
            case Hour:
                return "DATE_FORMAT(" + dateColumn + ", '%Y%m%d%H')";
            default:
                throw new IllegalStateException();
        }
    }

}
