/*
 * Serializable maintenance input with two day counts: one sets the boundary for summarizing and
 * deleting logs, the other sets the boundary for deleting summaries. Both default to 0.
 */
package com.pelvonia.asteria.flowmetrics.services;

import java.io.Serializable;

/**
 * 保守処理指示データ
 */
public class FlowMetricsMaintenanceRequest implements Serializable {

	/**
	 * シリアルID
	 */
	private static final long serialVersionUID = 2251435465082764390L;

	/**
	 * Used as days in today minus the period plus one, for the log summary boundary.
	 */
	private int _retentionPeriod;
	/**
	 * Passed to procSummaryPurge as its retention period.
	 */
	private int _retentionPeriodForPurge;

	public int getRetentionPeriod() {
		return _retentionPeriod;
	}

	public void setRetentionPeriod(int retentionPeriod) {
		_retentionPeriod = retentionPeriod;
	}

	public int getRetentionPeriodForPurge() {
		return _retentionPeriodForPurge;
	}

	public void setRetentionPeriodForPurge(int retentionPeriodForPurge) {
		_retentionPeriodForPurge = retentionPeriodForPurge;
	}
}
