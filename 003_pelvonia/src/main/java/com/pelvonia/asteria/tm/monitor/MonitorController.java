/*
 * Lets a monitor view read worker, request and flow session lists by index, re-fetch each list,
 * and send a flow command for a request ID.
 */
package com.pelvonia.asteria.tm.monitor;

import com.pelvonia.asteria.flowengine2.framework.RequestInfo;
import com.pelvonia.asteria.flowengine2.session.FlowSession;

public interface MonitorController
{
	/**
	 * Command codes passed as controlType to controlFlow.
	 */
	static final int RESUME = 1;
	static final int SUSPEND = 2;
	static final int KILL = 3;
	
	// worker info
	RequestInfo getWorkerInfo(int n);
	int getWorkerCount();
	void refreshWorkerList();

	RequestInfo getRequestInfo(int n);
	int getRequestCount();
	void refreshRequestList();
	
	FlowSession getFlowSession(int n);
	int getSessionCount();
	void refreshSessionList();
	
	void controlFlow(int controlType, String requestID);
}
