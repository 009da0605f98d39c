/*
 * Carries one FlowMetrics record from the request queue to FlowMetricsWorker. The worker logs an
 * error and skips the item when the record is null.
 */
package com.pelvonia.asteria.flowmetrics.framework;

import com.pelvonia.asteria.flowmetrics.model.FlowMetrics;
import com.pelvonia.asteria.framework.WorkInfo;

/**
 * 업무 정보를 구성하는 클래스.
 */
public final class FlowMetricsWorkInfo extends WorkInfo {

    private FlowMetrics _flowMetrics = null;

    public FlowMetricsWorkInfo(FlowMetrics flowMetrics) {
        _flowMetrics = flowMetrics;
    }

    public FlowMetrics getFlowMetrics() {
        return _flowMetrics;
    }
}
