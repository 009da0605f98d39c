/*
 * Reports the flow engine's worker threads over REST. list returns every worker with its current
 * request, and show returns the running status of the one worker named by its thread id. Both
 * handlers read from the RunningStatusManager supplied by the base class, then store a
 * SuccessResponse in the context or throw RestException.
 */
package com.pelvonia.asteria.flowservice.rest.controller;

import com.pelvonia.asteria.flowengine2.execute.ExecuteException;
import com.pelvonia.asteria.flowengine2.execute.RunningStatus;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.framework.RequestInfo;
import com.pelvonia.asteria.flowengine2.framework.RunningStatusManager;
import com.pelvonia.asteria.flowservice.rest.Const;
import com.pelvonia.asteria.flowservice.rest.response.ResponseArray;
import com.pelvonia.asteria.flowservice.rest.response.ResponseMap;
import com.pelvonia.asteria.flowservice.rest.response.SuccessResponse;
import com.pelvonia.asteria.flowservice.rest.servlet.ContentsContext;
import com.pelvonia.asteria.flowservice.rest.servlet.RestException;
import com.pelvonia.asteria.util.StringUtil;

public class WorkerController extends FlowServiceControllerBase {

	private static final String CONTROLLER_NAME = "worker";
	
	static {
		// Both handlers are registered with 1, a value interpreted by addSupportedMethod.
		addSupportedMethod(CONTROLLER_NAME, "list", 1);
		addSupportedMethod(CONTROLLER_NAME, "show", 1);
	}

	public void list() throws RestException {
		ContentsContext context = getContext();
		boolean isRunOnly = context.getBooleanParameter("runOnly", false);
		
		ResponseMap data = new ResponseMap();
		ResponseArray workerList = new ResponseArray();
		data.putResponseArray("worker", workerList);
		RequestInfo[] requestInfos = null;
		RunningStatusManager rm = getRunningStatusManager();
		// Without a status manager, list returns an empty worker array instead of failing.
		if (rm == null) {
			requestInfos = new RequestInfo[0];
		} else {
			requestInfos = rm.listWorker();
		}
		for (RequestInfo info : requestInfos) {
			String requestId = info.getRequestId();
			// A worker with an empty request id is idle. It is shown as "wait", and it is omitted
			// when runOnly is true.
			boolean wait = StringUtil.isEmpty(requestId);
			if (isRunOnly && wait) continue;
			
			ResponseMap map = new ResponseMap();
			map.putString("threadId", info.getWorkerName());
			map.putString("requestId", wait ? "wait" : requestId);
			ProjectId projectId = info.getProjectId();
			map.putString("project", (projectId == null) ? null : projectId.toString());
			map.putString("flow", info.getFlowName());
			map.putString("sessionId", info.getSessionId());
			long time = info.getCreatedTime();
			// A created time of 0 is reported as null rather than being formatted as a date.
			map.putString("requestTime", (time == 0) ? null : getFormatedDate(info.getCreatedTime()));
			workerList.add(map);
		}
		
		getContext().setContents(new SuccessResponse(data));
	}
	
	public void show() throws RestException {	
		ContentsContext context = getContext();
		String id = getRequiredParameter(context, "threadId");
		// The timeout defaults to 5 and is passed on to showWorker together with the thread id.
		int timeout = context.getIntParameter("timeout", 5);
		
		try {
			RunningStatus status = getRunningStatusManager().showWorker(id, timeout, true);
			ResponseMap data = null;
			// A worker that cannot be found gives not-found, and an ExecuteException from the
			// lookup gives a server error.
			if (status == null) {
				throw new RestException(Const.ErrorType.ERROR_NOT_FOUND, "Worker not found.");
			}
			
			data = new ResponseMap();
			ProjectId projectId = status.getProjectId();
			data.putString("project", (projectId == null) ? null : projectId.toString());
			data.putString("flow", status.getFlowName());
			data.putString("component", status.getComponentName());
			data.putString("statusStr", status.getStatusStr());
			Exception e = status.getException();
			// Only the exception's message is returned, not its type or stack trace.
			data.putString("exception", (e == null) ? null : e.getMessage());
			
			context.setContents(new SuccessResponse(data));
		} catch (ExecuteException e) {
			throw new RestException(Const.ErrorType.SERVER_ERROR, e.getMessage());
		}		
	}
}
