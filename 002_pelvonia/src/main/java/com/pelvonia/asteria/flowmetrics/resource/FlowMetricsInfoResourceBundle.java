/*
 * Default English texts for the FlowMetricsInfo codes; %1, %2 and %3 mark numbered message
 * arguments.
 */
package com.pelvonia.asteria.flowmetrics.resource;

import java.util.ListResourceBundle;

public class FlowMetricsInfoResourceBundle extends ListResourceBundle {

	@Override
	public Object[][] getContents() {
		return contents;
	}

	/**
	 * Each key is the code passed through Integer.toString, so changing a code in FlowMetricsInfo
	 * moves its entry with it. A newly added code has no text until an entry is added here.
	 */
	static final Object[][] contents = {
		{ Integer.toString(FlowMetricsInfo.METRICS_PROCESS_END), "Flow Metrics processing execution finished: %1 %2 [%3ms]"},
		{ Integer.toString(FlowMetricsInfo.METRICS_MAINTENANCE_PROCESS_START), "Starts running Flow Metrics maintenance process"},
		{ Integer.toString(FlowMetricsInfo.METRICS_MAINTENANCE_PROCESS_END), "Flow Metrics maintenance processing execution finished: [%1ms]"},

		{ Integer.toString(FlowMetricsInfo.METRICS_FAILED_TO_SAVE), "An exception occurred when registering "
				+ " Flow Metrics: %1 [%2]"},
		{ Integer.toString(FlowMetricsInfo.UNEXPECTED_THROWABLE), "Exception : %1"}

	};
}
