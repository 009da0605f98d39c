/*
 * Serializable summarize input; its single day count sets the log summary boundary and defaults to
 * 0 when unset.
 */
package com.pelvonia.asteria.flowmetrics.services;

import java.io.Serializable;

/**
 * サマリ集計指示データ
 */
public class FlowMetricsSummarizeRequest implements Serializable {

	/**
	 * シリアルID
	 *
	 */
	private static final long serialVersionUID = 3379946663397810534L;

	private int _retentionPeriod;

	public int getRetentionPeriod() {
		return _retentionPeriod;
	}

	public void setRetentionPeriod(int retentionPeriod) {
		_retentionPeriod = retentionPeriod;
	}

}
