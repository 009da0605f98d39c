package com.pelvonia.asteria.flowengine2.trigger2.polling;

import com.pelvonia.asteria.framework.WorkInfo;

/**
 * Work info class for Polling trigger executions.
 */
public class PollingWorkInfo extends WorkInfo {
	/**
	 * PollingWorker casts every queued WorkInfo to this class, so only instances of it may be
	 * queued for polling.
	 */
	private PollingTrigger _pollingTrigger;

	/**
	 * Creates work info for specified polling trigger.
	 * 
	 * @param t
	 *            polling trigger
	 */
	public PollingWorkInfo(PollingTrigger t) {
		_pollingTrigger = t;
	}

	/**
	 * Returns wrapped polling trigger.
	 * 
	 * @return wrapped polling trigger
	 */
	public PollingTrigger getTrigger() {
		return _pollingTrigger;
	}
}
