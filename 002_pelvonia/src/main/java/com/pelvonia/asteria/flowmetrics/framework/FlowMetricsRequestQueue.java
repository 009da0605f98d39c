/*
 * Holds one process-wide queue, created when the class loads. Producers feed it through
 * addWorkInfo and the accepter drains it. While the queue is disabled, added items are dropped
 * without notice.
 */
package com.pelvonia.asteria.flowmetrics.framework;

import com.pelvonia.asteria.framework.BasicQueue;

/**
 * 실행정보 수신 큐.
 */
public class FlowMetricsRequestQueue extends BasicQueue {

    private static FlowMetricsRequestQueue _instance = new FlowMetricsRequestQueue();

    private boolean _enable = true;

    private FlowMetricsRequestQueue() {
        // No-op
    }

    public static FlowMetricsRequestQueue getInstance() {
        return _instance;
    }

    public void addWorkInfo(FlowMetricsWorkInfo info) {
        if (_enable) {
            add(info);
        }
    }

    /**
     * FlowMetricsWorker.initializeStatic sets this from the worker enable setting.
     */
    public void setEnable(boolean b) {
        _enable = b;
    }

}
