/*
 * Writes FlowMetricsSummary records into flow_metrics_summary and deletes old rows, using a JDBC
 * connection owned by the caller. insertAll reuses one prepared statement for every record through
 * executeInsert, which turns the record's day string into an hourly target_date. If an
 * SQLException occurs, insertAll and purge both roll the connection back and then rethrow.
 */
package com.pelvonia.asteria.flowmetrics.rdb;

import com.pelvonia.asteria.flowmetrics.model.FlowMetricsSummary;
import com.pelvonia.asteria.flowmetrics.utils.CalendarUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.List;

/**
 * フローメトリクスサマリーテーブル
 *
 */
public class FlowMetricsSummaryTable {
    /**
     * The placeholder order sets the parameter indices 1 to 10 bound in executeInsert: target_date
     * is the fourth, created_at the ninth and status the tenth.
     */
    private static final String INSERT_SQL = "insert into flow_metrics_summary (flow_name, trigger_type, trigger_name, target_date, run_count,average_elapsed_time,min_elapsed_time,max_elapsed_time,created_at,status) VALUES (?,?,?,?,?,?,?,?,?,?);";
    private static final String DELETE_SQL = "delete from flow_metrics_summary where target_date < ?";
    private Connection _con;

    public FlowMetricsSummaryTable(Connection con) {
        _con = con;
    }

    public int insertAll(List<FlowMetricsSummary> list) throws SQLException {
        return insertAll(list, true);
    }

    /**
     * Returns the list size, not the sum of update counts. An empty list still prepares the
     * statement and, when withCommit is set, commits and returns 0. When withCommit is false, the
     * rows stay in the caller's open transaction. A failure then rolls back everything pending on
     * the connection, not only this batch.
     */
    public int insertAll(List<FlowMetricsSummary> list, boolean withCommit) throws SQLException {
        try {
            try (PreparedStatement pstmt = _con.prepareStatement(INSERT_SQL)) {
                for (FlowMetricsSummary fm : list) {
                    executeInsert(pstmt, fm);
                }
                if (withCommit) {
                    _con.commit();
                }
                return list.size();
            }
        } catch (SQLException e) {
            _con.rollback();
            throw e;
        }
    }

    /**
     * insert新規行
     * @param pstmt prepareStatement
     * @param fm データ
     * @return 挿入行数
     */
    private int executeInsert(PreparedStatement pstmt, FlowMetricsSummary fm) throws SQLException {

        // The day string is read as four year digits followed by two digits each for month, day
        // and hour, so target_date is truncated to the hour. The assert runs only with assertions
        // enabled. A malformed string fails in substring or parseInt, and those are not
        // SQLExceptions, so insertAll does not roll back for them.
        assert fm.getDayString().length() == 10;

        int year = Integer.parseInt(fm.getDayString().substring(0,4));
        int month = Integer.parseInt(fm.getDayString().substring(4,6));
        int day = Integer.parseInt(fm.getDayString().substring(6,8));
        int hour = Integer.parseInt(fm.getDayString().substring(8,10));
        // Timestamp.valueOf reads these fields in the JVM default time zone, and target_date is
        // bound without a calendar. created_at, by contrast, is bound with the UTC calendar.
        Timestamp targetDate = Timestamp.valueOf(LocalDateTime.of(year, month, day, hour, 0, 0));

        Calendar utc = CalendarUtil.getUTC();

        pstmt.clearParameters();
        pstmt.setString(1, fm.getFlowName());
        pstmt.setString(2, fm.getTriggerType());
        pstmt.setString(3, fm.getTriggerName());
        pstmt.setTimestamp(4, targetDate);
        pstmt.setInt(5, fm.getCount());
        pstmt.setLong(6, fm.getAverageTimeMillis());
        pstmt.setLong(7, fm.getMinTimeMillis());
        pstmt.setLong(8, fm.getMaxTimeMillis());
        pstmt.setTimestamp(9, new Timestamp(System.currentTimeMillis()), utc);
        pstmt.setString(10, fm.getStatus());
        return pstmt.executeUpdate();
    }

    /**
     * 古いデータを消す
     * @param con コネクション
     * @param date 消す(< date)
     * @return 消した
     */
    public static int purge(Connection con, LocalDate date) throws SQLException {
        try {
            try (PreparedStatement stmt = con.prepareStatement(DELETE_SQL)) {
                // Deletes rows strictly before the start of the given day in the JVM default zone,
                // so rows on that day are kept. No commit happens here; that is left to the
                // caller.
                stmt.setTimestamp(1, Timestamp.valueOf(date.atStartOfDay()));
                int ret = stmt.executeUpdate();
                return ret;
            }
        } catch (SQLException e) {
            con.rollback();
            throw e;
        }
    }

}
