/*
 * Operations the builder uses to reach the flow engine: running a flow synchronously or by posting
 * it, killing a request by id, and driving a debugger (resume, step, step out, step over, suspend,
 * showing a request, setting and removing breakpoints), plus running a mapper. Every method except
 * getUserName declares FlowClientException. The execute dialog calls only execute and killFlow.
 */
package com.pelvonia.asteria.flowbuilder2.execute;

import com.pelvonia.asteria.flowengine2.client.FlowClientException;
import com.pelvonia.asteria.flowengine2.execute.MappingResult;
import com.pelvonia.asteria.flowengine2.execute.RunningStatus;
import com.pelvonia.asteria.flowengine2.execute.debugger.BreakInfo;
import com.pelvonia.asteria.flowengine2.interfaces.FlowRequest;
import com.pelvonia.asteria.flowengine2.interfaces.FlowResponse;
import com.pelvonia.asteria.flowengine2.interfaces.MappingRequest;
import com.pelvonia.asteria.flowengine2.interfaces.RunningStatusRequest;

/*
 * FlowExecuter Interface
 */

public interface FlowExecuter {
	public String getUserName();
	
	/**
	 * The dialog calls this on a worker thread and waits for the returned response, whose
	 * isSucceed value decides the status text.
	 */
	public FlowResponse execute(FlowRequest o) throws FlowClientException;
	
	public String post(FlowRequest o, boolean needReply)
										throws FlowClientException;
    
	public String postDebugRequest(FlowRequest o)
										throws FlowClientException;
    
	/**
	 * The dialog passes the request's UUID string as uuid and 3 as mode.
	 */
	public String killFlow(String uuid, int mode)
										throws FlowClientException;
    
	public RunningStatus resume(RunningStatusRequest o, int mode)
										throws FlowClientException;
    
	public RunningStatus step(RunningStatusRequest o, int mode)
										throws FlowClientException;

	public RunningStatus stepOut(RunningStatusRequest o, int mode)
										throws FlowClientException;

	public RunningStatus stepOver(RunningStatusRequest o, int mode)
										throws FlowClientException;

	public void setBreakInfo(String uuid, BreakInfo bi)
										throws FlowClientException;

	public void removeBreakInfo(String uuid, BreakInfo bi)
										throws FlowClientException;

	public RunningStatus showRequest(RunningStatusRequest o, int mode)
										throws FlowClientException;
	
	public RunningStatus suspend(RunningStatusRequest o, int mode)
										throws FlowClientException;

	public MappingResult executeMapper(MappingRequest r)
    									throws FlowClientException;

}
