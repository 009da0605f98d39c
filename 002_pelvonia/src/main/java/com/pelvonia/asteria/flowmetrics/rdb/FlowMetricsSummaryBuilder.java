/*
 * Base for builders that turn filter settings into one grouped SQL query and map its rows to
 * FlowMetricsSummary objects. Callers set a flow filter, a trigger prefix, a period, a status
 * condition and an aggregate type. execute then gets the SQL text from the subclass's buildSQL and
 * binds values in the order in which appendWhere emits placeholders. Each subclass's SQL must
 * yield the column aliases that createSummary reads. The date bucket expression comes from an
 * SQLSyntaxProvider chosen from the connection.
 */
package com.pelvonia.asteria.flowmetrics.rdb;

import com.pelvonia.asteria.flowmetrics.model.FlowMetricsSummary;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

public abstract class FlowMetricsSummaryBuilder {

    /**
     * SUCCESS keeps status "0", ERROR keeps any other status, ALL splits rows by status without
     * filtering, and SUM merges all statuses into one row.
     */
    public enum StatusCondition {
        ALL,
        SUCCESS,
        ERROR,
        SUM
    }

    ;

    /**
     * Hour binds the period bounds as timestamps. The others bind them as dates, dropping the time
     * of day.
     */
    public enum AggregateType {
        Month,
        Week,
        Day,
        Hour
    }

    ;

    protected static String[] GROUP_BY_COLUMNS = { "flow_name", "trigger_type", "trigger_name" };
    /**
     * Used when statuses are summed, so that the error_status column read by createSummary still
     * exists, fixed at '-1'.
     */
    protected static String[] SELECT_COLUMNS_WITH_FIXED_STATUS_VALUE = { "flow_name", "trigger_type", "trigger_name",
            "'-1' as error_status" };

    protected Connection _con;
    protected SQLSyntaxProvider _syntaxProvider;
    private boolean _useTimestamp = false;

    /**
     * At most one of this and _flowNameLike should be set. appendWhere emits a single flow
     * placeholder, while execute binds each non-null value. The public setters clear the other
     * field.
     */
    protected String _flowName;
    protected String _flowNameLike;
    protected LocalDateTime _startDate;
    protected LocalDateTime _endDate;
    protected String _triggerName;
    protected StatusCondition _status = StatusCondition.SUM;
    protected AggregateType _aggregateType = AggregateType.Hour;

    public FlowMetricsSummaryBuilder(Connection con, boolean useTimestamp) {
        _con = con;
        _useTimestamp = useTimestamp;
        _syntaxProvider = SQLSyntaxProvider.create(con);
    }

    public abstract String buildSQL();

    public void setFlowName(String flowName) {
        this._flowName = flowName;
        this._flowNameLike = null;
    }

    /**
     * Example: user u1 and project p1 give the pattern u1.p1.%.
     */
    public void setProject(String user, String project) {
        this._flowNameLike = user + "." + project + ".%";
        this._flowName = null;
    }

    public void setUser(String user) {
        this._flowNameLike = user + ".%";
        this._flowName = null;
    }

    public void setDomain(String domain) {
        // Flow names start with the owner's canonical name, which starts with the group (domain):
        // domain "/sales" gives "/sales/%", the root "/" gives "/%".
        this._flowNameLike = domain.endsWith("/") ? domain + "%" : domain + "/%";
        this._flowName = null;
    }

    protected void setFlowNameLike(String flowNameLike) {
        this._flowNameLike = flowNameLike;
    }

    public void setTriggerName(String triggerName) {
        // Makes the name a prefix match: cron becomes cron%.
        this._triggerName = triggerName + "%";
    }

    /**
     * As appendWhere shows, the start is inclusive and the end exclusive. A null leaves that side
     * open.
     */
    public void setPeriod(LocalDateTime startDate, LocalDateTime endDate) {
        _startDate = startDate;
        _endDate = endDate;
    }

    public void setAggregateType(AggregateType aggregateType) {
        _aggregateType = aggregateType;
    }

    public void setStatus(StatusCondition status) {
        this._status = status;
    }

    /**
     * Resets every filter to its default but keeps the aggregate type.
     */
    public void clearParameters() {
        this._flowName = null;
        this._flowNameLike = null;
        this._startDate = null;
        this._endDate = null;
        this._triggerName = null;
        this._status = StatusCondition.SUM;
    }

    public List<FlowMetricsSummary> execute() throws SQLException {
        List<FlowMetricsSummary> ret = new ArrayList<FlowMetricsSummary>();
        try (PreparedStatement pstmt = _con.prepareStatement(buildSQL())) {
            // Binding order must match appendWhere: flow name or pattern, trigger, start, end,
            // status.
            int index = 1;
            if (_flowName != null) {
                pstmt.setString(index++, _flowName);
            }
            if (_flowNameLike != null) {
                pstmt.setString(index++, _flowNameLike);
            }
            if (_triggerName != null) {
                pstmt.setString(index++, _triggerName);
            }
            if (this._startDate != null) {
                // A start of 10:30 binds as that full timestamp under Hour, but as the bare date
                // otherwise.
                if (_aggregateType == AggregateType.Hour) {
                    pstmt.setTimestamp(index++, Timestamp.valueOf(_startDate));
                } else {
                    pstmt.setDate(index++, Date.valueOf(_startDate.toLocalDate()));
                }
            }
            if (this._endDate != null) {
                if (_aggregateType == AggregateType.Hour) {
                    pstmt.setTimestamp(index++, Timestamp.valueOf(_endDate));
                } else {
                    pstmt.setDate(index++, Date.valueOf(_endDate.toLocalDate()));
                }
            }
            // One "0" serves both the equality test for SUCCESS and the inequality test for ERROR.
            if (_status == StatusCondition.SUCCESS || _status == StatusCondition.ERROR) {
                pstmt.setString(index++, "0");
            }

            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    FlowMetricsSummary summary = createSummary(rs);
                    ret.add(summary);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            throw e;
        }
        return ret;
    }

    /**
     * True when appendWhere has any condition to add. ALL and SUM add no status condition.
     */
    protected boolean hasWhere() {
        return _flowName != null || _flowNameLike != null || _triggerName != null || _startDate != null ||
                _endDate != null || _status == StatusCondition.SUCCESS || _status == StatusCondition.ERROR;
    }

    protected void appendWhere(StringBuilder sb, String dateColumn) {
        if (hasWhere()) {
            sb.append("WHERE ");
            List<String> whereList = new ArrayList<String>();
            if (_flowName != null) {
                whereList.add("flow_name = ? ");
            } else if (_flowNameLike != null) {
                whereList.add("flow_name LIKE ? ");
            }
            if (_triggerName != null) {
                whereList.add("trigger_name LIKE ? ");
            }

            if (_startDate != null) {
                whereList.add(dateColumn + " >= ? ");
            }
            if (_endDate != null) {
                whereList.add(dateColumn + " < ? ");
            }
            if (_status == StatusCondition.SUCCESS) {
                whereList.add("status = ? ");
            } else if (_status == StatusCondition.ERROR) {
                whereList.add("status != ? ");
            }

            sb.append(String.join(" AND ", whereList));
        }
    }

    protected String getAggregateFormat(String dateColumn) {
        return _syntaxProvider.getAggregateFormat(dateColumn, _aggregateType);

    }

    private FlowMetricsSummary createSummary(ResultSet rs) throws SQLException {
        FlowMetricsSummary summary = new FlowMetricsSummary();
        summary.setFlowName(rs.getString("flow_name"));
        summary.setTriggerType(rs.getString("trigger_type"));
        summary.setTriggerName(rs.getString("trigger_name"));
        summary.setDayString(rs.getString("day_string"));
        summary.setCount(rs.getInt("cnt"));
        summary.setAverageTimeMillis(rs.getLong("avg_time"));
        summary.setMinTimeMillis(rs.getLong("min_time"));
        summary.setMaxTimeMillis(rs.getLong("max_time"));
        summary.setStatus(rs.getString("error_status"));

        return summary;
    }

}
