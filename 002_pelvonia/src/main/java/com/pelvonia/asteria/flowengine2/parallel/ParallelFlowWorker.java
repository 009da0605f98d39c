/*
 * Worker that runs a flow for one parallel request and reports the result back. run reads the
 * external-variable list and the RequestInfo that ParallelFlowWorkInfoUtil stored in the work
 * info, then executes the flow through the inherited run. Unless the work was canceled, it sends a
 * ResponseInfo through a local or non-local ResponseSender, using the request number.
 * createFlowExecuter hands the stored list to ParallelFlowExecuter.
 */
package com.pelvonia.asteria.flowengine2.parallel;

import com.pelvonia.asteria.flowengine2.execute.DebugContext;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.FlowExecuter;
import com.pelvonia.asteria.flowengine2.execute.NormalExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.ProfileContext;
import com.pelvonia.asteria.flowengine2.execute.TraceContext;
import com.pelvonia.asteria.flowengine2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowengine2.flow.Flow;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowengine2.framework.FlowWorkInfo;
import com.pelvonia.asteria.flowengine2.framework.FlowWorker;
import com.pelvonia.asteria.flowengine2.parallel.request.RequestInfo;
import com.pelvonia.asteria.flowengine2.parallel.response.ResponseInfo;
import com.pelvonia.asteria.flowengine2.parallel.response.ResponseSender;
import com.pelvonia.asteria.flowengine2.parallel.response.ResponseSenderFactory;
import com.pelvonia.asteria.flowengine2.session.FlowSession;
import com.pelvonia.asteria.framework.WorkInfo;

import java.util.List;

/**
 * 병렬 처리가 되는 플로우 실행 Worker
 * 
 */
public class ParallelFlowWorker extends FlowWorker {
	
	/**
	 * Set at the start of run, before super.run, and read by createFlowExecuter; it holds the list
	 * from the latest run call on this worker.
	 */
	private List<ExternalVariables> _exvarsList = null;

	@Override
	public void run(WorkInfo winfo) {
		
		FlowWorkInfo info = (FlowWorkInfo) winfo;
		_exvarsList = ParallelFlowWorkInfoUtil.getExternalVariablesList(info);
		
		super.run(info);
		
		// A canceled run returns here and sends no response.
		if(info.isCanceled()){
			return;
		}
		
		RequestInfo requestInfo = ParallelFlowWorkInfoUtil.getRequestInfoFromWorkInfo(info);
		
		// The response carries the coordinator id, whether an output stream is needed, and the
		// work info that the inherited run has just used.
		ResponseInfo responseInfo = new ResponseInfo(requestInfo.getRequestCoordinatorId(), requestInfo.needOutputStream(), info);
		
		ResponseSender sender = ResponseSenderFactory.creaeteResponseSender(requestInfo.isLocal());
		sender.send(requestInfo.getRequestNo(), responseInfo);
	}

	/**
	 * Empty override, so no session is terminated here, whatever closeTransaction says.
	 */
	@Override
	protected void termSession(FlowSession session, boolean closeTransaction) {
	}
	
	@Override
	protected FlowExecuter createFlowExecuter(Flow flow) {
		return new ParallelFlowExecuter(flow, _exvarsList);
	}
	
	@Override
	protected ExecuteContext getContext(FlowWorkInfo info, Project project, Flow flow) {
		// Modes 1 and 6 share the normal context, every context is created with false, and any
		// unlisted mode throws IllegalStateException.
		switch (info.getMode()) {
			case 1:
			case 6:
				return new NormalExecuteContext(info, false);
			case 2:
				return new DebugContext(info, false);
			case 3:
				return new ProfileContext(info, false);
			case 4:
				return new TraceContext(info, false);
			default:
				throw new IllegalStateException();
		}
	}
}
