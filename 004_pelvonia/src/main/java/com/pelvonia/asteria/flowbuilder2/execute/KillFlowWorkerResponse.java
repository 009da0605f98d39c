/*
 * Holds the FlowClientException, possibly null, that a flow-worker kill request produced, for the
 * caller to inspect afterwards.
 */
package com.pelvonia.asteria.flowbuilder2.execute;

import com.pelvonia.asteria.flowengine2.client.FlowClientException;

class KillFlowWorkerResponse {
	private FlowClientException _fe;

	public KillFlowWorkerResponse(FlowClientException fe) {
		this._fe = fe;
	}

	public FlowClientException getFlowClientException() {
		return _fe;
	}
}
