/*
 * Mutable record of one flow run: request id, flow and trigger names, an integer status, end
 * component, and epoch-millisecond start, finish and creation times. FlowMetricsLogsTable reads
 * these getters to fill one insert row, and it logs toJSONString when that row fails. Both JSON
 * methods serialize the fields through Gson, so the keys are the raw field names, such as
 * _requestId.
 */
package com.pelvonia.asteria.flowmetrics.model;

import com.google.gson.Gson;

public class FlowMetrics {
    private  String _requestId = null;
    private String _flowName = null;
    private String _triggerType = null;
    private String _triggerName = null;
    /**
     * Stays -1 until set. The logs table stores it as its decimal string, and the summary query
     * treats "0" as success and any other value as error.
     */
    private int _status = -1;
    private String _endComponentName = null;
    /**
     * Epoch milliseconds, like the other two times. FlowMetricsLogsTable turns them into
     * timestamps that are bound with a UTC calendar.
     */
    private long _startedAt = 0;
    private long _finishedAt = 0;
    /**
     * The insert path ignores this value and writes the current clock into created_at instead.
     */
    private long _createdAt = 0;

    public String getRequestId() {
        return _requestId;
    }

    public void setRequestId(String requestId) {
        this._requestId = requestId;
    }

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

    public int getStatus() {
        return _status;
    }

    public void setStatus(int status) {
        this._status = status;
    }

    public String getEndComponentName() {
        return _endComponentName;
    }

    public void setEndComponentName(String endComponentName) {
        this._endComponentName = endComponentName;
    }

    public long getStartedAt() {
        return _startedAt;
    }

    public void setStartedAt(long startAt) {
        this._startedAt = startAt;
    }

    public long getFinishedAt() {
        return _finishedAt;
    }

    public void setFinishedAt(long finishedAt) {
        this._finishedAt = finishedAt;
    }

    public long getCreatedAt() {
        return _createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this._createdAt = createdAt;
    }

    public String toJSONString() {
        return new Gson().toJson(this);
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }


}
