/*
 * Simplified Chinese texts selected by getBundle for the zh_CN locale, keyed like the default
 * bundle.
 */
package com.pelvonia.asteria.flowmetrics.resource;

import java.util.ListResourceBundle;

public class FlowMetricsInfoResourceBundle_zh_CN extends ListResourceBundle {

	@Override
	public Object[][] getContents() {
		return contents;
	}

	/**
	 * Keep the %n placeholders the same as the default text, because the same arguments fill every
	 * locale.
	 */
	static final Object[][] contents = {
			{ Integer.toString(FlowMetricsInfo.METRICS_PROCESS_END), "Flow Metrics处理执行完成：%1 %2 [%3ms]"},
			{ Integer.toString(FlowMetricsInfo.METRICS_MAINTENANCE_PROCESS_START), "开始运行 Flow Metrics 维护流程"},
			{ Integer.toString(FlowMetricsInfo.METRICS_MAINTENANCE_PROCESS_END), "Flow Metrics维护处理执行完成：[%1ms]"},

			{ Integer.toString(FlowMetricsInfo.METRICS_FAILED_TO_SAVE), "注册指标时发生异常：%1 [%2]"},
			{ Integer.toString(FlowMetricsInfo.UNEXPECTED_THROWABLE), "报错: %1"}

	};
}
