/*
 * Writes flow-run records to flow_metrics_logs through a StatementManager and deletes old rows.
 * The constructor registers the insert SQL with the manager. insertAll then takes the manager's
 * prepared statement and inserts and commits one row at a time. On a row failure it logs the row,
 * releases the connection and fetches a new statement before going on. insert wraps insertAll for
 * one record, purge deletes by start time on a caller's connection, and term releases the
 * connection.
 */
package com.pelvonia.asteria.flowmetrics.rdb;

import com.pelvonia.asteria.flowmetrics.connection.StatementManager;
import com.pelvonia.asteria.flowmetrics.log.LogUtil;
import com.pelvonia.asteria.flowmetrics.model.FlowMetrics;
import com.pelvonia.asteria.flowmetrics.resource.FlowMetricsInfo;
import com.pelvonia.asteria.flowmetrics.utils.CalendarUtil;
import com.pelvonia.asteria.log.ILogger;
import com.pelvonia.asteria.log.LoggerWithResource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class FlowMetricsLogsTable {
    private static final String INSERT_SQL =
            "insert into flow_metrics_logs " +
                    "(flow_name, trigger_type, trigger_name, request_id, status, end_component,started_at,finished_at," +
                    "created_at) " +
                    "VALUES (?,?,?,?,?,?,?,?,?);";

    private static final String DELETE_SQL = "delete from flow_metrics_logs where started_at < ?";

    private ILogger _logger;

    private StatementManager _manager = null;

    public FlowMetricsLogsTable(StatementManager manager) {

        this(manager, new LoggerWithResource(LogUtil.FLOW_METRICS_LOG_NAME, FlowMetricsInfo.getInstance()));

    }

    public FlowMetricsLogsTable(StatementManager manager, ILogger logger) {
        _manager = manager;

        // Registered here so the manager holds this SQL before insertAll asks it for a statement.
        _manager.setInsertSQL(INSERT_SQL);
        this._logger = logger;
    }

    public ILogger getLogger() {
        return _logger;
    }

    public void setLogger(ILogger logger) {
        this._logger = logger;
    }

    public boolean insert(FlowMetrics fm) {
        List<FlowMetrics> errors = insertAll(Arrays.asList(fm));
        return errors.isEmpty();
    }

    /**
     * Returns the records that were not stored. It is synchronized because all callers share one
     * manager and its statement. When no row reports an insert, including on empty input, the
     * whole input list is returned.
     */
    public synchronized List<FlowMetrics> insertAll(List<FlowMetrics> list) {
        List<FlowMetrics> errors = null;
        PreparedStatement pstmt = null;
        int ret = 0;
        int processed = 0;
        try {
            pstmt = _manager.getInsertPreparedStatement();
            for (FlowMetrics fm : list) {
                processed++;
                try {
                    ret += executeInsert(pstmt, fm);
                    // Each row is committed on its own, so an earlier success survives a later
                    // failure.
                    _manager.getConnection().commit();
                } catch (SQLException e) {
                    if (errors == null) {
                        errors = new ArrayList<>();
                    }
                    errors.add(fm);
                    _logger.error(2001, e, fm.toJSONString());
                    try {
                        // The connection is dropped and a new statement fetched. If that fetch
                        // fails, control goes to the outer catch.
                        _manager.releaseConnection();
                    } catch (SQLException e1) {
                    }
                    pstmt = _manager.getInsertPreparedStatement();
                }
            }
        } catch (SQLException e) {
            _logger.error(2002, e);
            if (errors == null) {
                errors = new ArrayList<>();
            }
            // The only SQLException that can reach this catch comes from fetching a statement.
            // processed already counts the current row, which the inner catch has recorded, so
            // only later rows are added. If the first fetch fails, processed is 0 and every row is
            // added.
            errors.addAll(list.subList(processed, list.size()));
        } finally {
            _manager.closeInsertStatement();
        }

        if (ret == 0)
            return list;
        else
            return errors == null ? Collections.<FlowMetrics>emptyList() : errors;
    }

    public StatementManager getStatementManager() {
        return _manager;
    }

    /**
     * Deletes rows whose started_at is before the start of the given day and returns the count. On
     * failure it rolls back and rethrows. No commit is issued here.
     */
    public static int purge(Connection con, LocalDate date) throws SQLException {

        try (PreparedStatement stmt = con.prepareStatement(DELETE_SQL)){
            stmt.setTimestamp(1,  Timestamp.valueOf(date.atStartOfDay()));
            int ret = stmt.executeUpdate();
            return ret;
        } catch(SQLException e){
            con.rollback();
            throw e;
        }
    }

    /**
     * A second call does nothing, because the manager is cleared.
     */
    public void term() {
        if (_manager != null) {
            try {
                _manager.releaseConnection();
            } catch (SQLException e) {
            }
            _manager = null;
        }
    }

    private int executeInsert(PreparedStatement pstmt, FlowMetrics fm) throws SQLException {
        Calendar utc = CalendarUtil.getUTC();
        pstmt.clearParameters();
        pstmt.setString(1, fm.getFlowName());
        pstmt.setString(2, fm.getTriggerType());
        pstmt.setString(3, fm.getTriggerName());
        pstmt.setString(4, fm.getRequestId());
        pstmt.setString(5, String.valueOf(fm.getStatus()));
        pstmt.setString(6, fm.getEndComponentName());
        pstmt.setTimestamp(7, createTimestamp(fm.getStartedAt()), utc);
        pstmt.setTimestamp(8, createTimestamp(fm.getFinishedAt()), utc);
        pstmt.setTimestamp(9, createTimestamp(System.currentTimeMillis()), utc);

        return pstmt.executeUpdate();
    }

    /**
     * Sets the nanos field to the millisecond fraction: 1500 ms gives 500,000,000 ns.
     */
    public static Timestamp createTimestamp(long millis) {

        int nanos = (int) (millis % 1000) * 1000000;
        Timestamp timestamp = new Timestamp(millis);
        timestamp.setNanos(nanos);
        return timestamp;
    }
}
