/*
 * Wraps a FlowWorkInfo so templates can read request and session ids, owner, project and flow
 * names, creation time, stream and parameters. Each getter reads the wrapped info on every call
 * instead of caching values.
 */
package com.pelvonia.asteria.flowengine2.util.velocity;

import com.pelvonia.asteria.flowengine2.framework.FlowWorkInfo;

import java.util.Date;

public class VelocityRequest {
    private FlowWorkInfo _info;

    public VelocityRequest(FlowWorkInfo info) {
        _info = info;
    }

    public String getRequestId() {
        return _info.getRequestId();
    }

    public String getSessionId() {
        return _info.getSession().getSessionId();
    }

    /**
     * Gives null when the info has no stream, otherwise a new VelocityStream wrapper per call;
     * getParams follows the same rule.
     */
    public VelocityStream getStream() {
        return _info.getStream() == null ? null : new VelocityStream(_info.getStream());
    }

    public VelocityVariables getParams() {
        return _info.getParam() == null ? null : new VelocityVariables(_info.getParam());
    }

    public String getOwnerName() {
        return _info.getFlow().getOwnerProject().getOwnerName();
    }

    public String getProjectName() {
        return _info.getFlow().getOwnerProject().getName();
    }

    public String getFlowName() {
        return _info.getFlow().getName();
    }

    /**
     * The stored creation time is read as epoch milliseconds, and a new Date is built each call.
     */
    public Date getCreatedTime() {
        return new Date(_info.getWorkInfoCreatedTime());
    }
}
