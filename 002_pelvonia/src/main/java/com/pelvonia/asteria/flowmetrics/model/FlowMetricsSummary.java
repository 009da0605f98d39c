/*
 * Mutable row of aggregated flow-run statistics for one flow, trigger and period label, and also
 * for one status unless statuses are summed. FlowMetricsSummaryBuilder.createSummary fills it from
 * a result row. CombinedFlowMetricsSummaryBuilder may overwrite its count, average, minimum and
 * maximum when it merges two rows that share a key. toJSONString serializes the fields through
 * Gson under their raw field names.
 */
package com.pelvonia.asteria.flowmetrics.model;

import com.google.gson.Gson;

public class FlowMetricsSummary {
    private String _flowName = null;
    private String _triggerType = null;
    private String _triggerName = null;
    /**
     * Period label produced by the dialect's aggregate format for the chosen aggregate type. It is
     * part of the merge sort key.
     */
    private String _dayString = null;
    private int _count = 0;
    /**
     * Holds the query's error_status: "0" or "1" from the logs builder's CASE, or "-1" when
     * statuses are summed.
     */
    private String _status = null;
    private long _averageTimeMillis = 0;
    private long _minTimeMillis = 0;
    private long _maxTimeMillis = 0;

    public String getFlowName() {
        return _flowName;
    }

    public void setFlowName(String flowName) {
        this._flowName = flowName;
    }

    public String getTriggerType() {
        return _triggerType;
    }

    public void setTriggerType(String triggerType) {
        this._triggerType = triggerType;
    }

    public String getTriggerName() {
        return _triggerName;
    }

    public void setTriggerName(String triggerName) {
        this._triggerName = triggerName;
    }

    public String getDayString() {
        return _dayString;
    }

    public void setDayString(String dayString) {
        this._dayString = dayString;
    }

    public int getCount() {
        return _count;
    }

    public void setCount(int count) {
        this._count = count;
    }

    public String getStatus() {
        return _status;
    }

    public void setStatus(String status) {
        this._status = status;
    }

    public long getAverageTimeMillis() {
        return _averageTimeMillis;
    }

    public void setAverageTimeMillis(long averageTimeMillis) {
        this._averageTimeMillis = averageTimeMillis;
    }

    public long getMinTimeMillis() {
        return _minTimeMillis;
    }

    public void setMinTimeMillis(long minTimeMillis) {
        this._minTimeMillis = minTimeMillis;
    }

    public long getMaxTimeMillis() {
        return _maxTimeMillis;
    }

    public void setMaxTimeMillis(long maxTimeMillis) {
        this._maxTimeMillis = maxTimeMillis;
    }

    public String toJSONString() {
        return new Gson().toJson(this);
    }

}
