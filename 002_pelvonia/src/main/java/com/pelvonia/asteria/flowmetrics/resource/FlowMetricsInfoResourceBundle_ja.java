/*
 * Japanese texts selected by getBundle for a Japanese locale, using the same keys and placeholders
 * as the default bundle.
 */
package com.pelvonia.asteria.flowmetrics.resource;

import java.util.ListResourceBundle;

public class FlowMetricsInfoResourceBundle_ja extends ListResourceBundle {

	@Override
	public Object[][] getContents() {
		return contents;
	}

	/**
	 * A code missing from this table falls back to the English text, since the default bundle is
	 * this bundle's parent.
	 */
	static final Object[][] contents = {
			{ Integer.toString(FlowMetricsInfo.METRICS_PROCESS_END), "フローメトリクスの処理の実行が終了しました: %1 %2 [%3ms]"},
			{ Integer.toString(FlowMetricsInfo.METRICS_MAINTENANCE_PROCESS_START), "フローメトリクスのメンテナンス処理の実行を開始します"},
			{ Integer.toString(FlowMetricsInfo.METRICS_MAINTENANCE_PROCESS_END), "フローメトリクスのメンテナンス処理の実行が終了しました：[%1ms]"},

			{ Integer.toString(FlowMetricsInfo.METRICS_FAILED_TO_SAVE), "フローメトリクスの登録時に例外が発生しました: %1 [%2]"},
			{ Integer.toString(FlowMetricsInfo.UNEXPECTED_THROWABLE), "エラーが発生しました: %1"}

	};
}
