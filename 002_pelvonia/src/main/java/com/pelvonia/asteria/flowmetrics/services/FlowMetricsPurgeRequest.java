/*
 * Serializable purge input; its single day count sets the summary deletion boundary and defaults
 * to 0 when unset.
 */
package com.pelvonia.asteria.flowmetrics.services;

import java.io.Serializable;

/**
 * サマリ削除指示データ
 */
public class FlowMetricsPurgeRequest implements Serializable {

	/**
	 * シリアルID
	 *
	 */
	private static final long serialVersionUID = 5462059391342978244L;

	private int _retentionPeriod;

	public int getRetentionPeriod() {
		return _retentionPeriod;
	}

	public void setRetentionPeriod(int retentionPeriod) {
		_retentionPeriod = retentionPeriod;
	}
}
