/*
 * Implements FlowExecuter by forwarding each execution, debugging and mapper request to one
 * FlowExecuteClient supplied at construction. A flow runs either through execute, which returns a
 * FlowResponse, or through post and postDebugRequest, which return a String. The stepping and
 * status calls take a RunningStatusRequest plus a timeout and return a RunningStatus. Breakpoints
 * are added and removed by flow id with a BreakInfo. FlowClientException from the client
 * propagates to the caller unchanged.
 */
package com.pelvonia.asteria.flowbuilder2.server;

import com.pelvonia.asteria.flowbuilder2.execute.FlowExecuter;
import com.pelvonia.asteria.flowengine2.client.FlowClientException;
import com.pelvonia.asteria.flowengine2.client.FlowExecuteClient;
import com.pelvonia.asteria.flowengine2.execute.MappingResult;
import com.pelvonia.asteria.flowengine2.execute.RunningStatus;
import com.pelvonia.asteria.flowengine2.execute.debugger.BreakInfo;
import com.pelvonia.asteria.flowengine2.interfaces.FlowRequest;
import com.pelvonia.asteria.flowengine2.interfaces.FlowResponse;
import com.pelvonia.asteria.flowengine2.interfaces.MappingRequest;
import com.pelvonia.asteria.flowengine2.interfaces.RunningStatusRequest;

public class ServerFlowExecuter implements FlowExecuter
{
	/**
	 * Set once by the constructor; the user name and every request go through this single client.
	 */
	private FlowExecuteClient _client;
	
	public ServerFlowExecuter(FlowExecuteClient client)
	{
		_client = client;
	}

	public String getUserName()
	{
		return _client.getUserName();
	}

	public FlowResponse execute(FlowRequest request) throws FlowClientException
	{
		return _client.execute(request);
	}

	/**
	 * The synchronous flag is forwarded as given, so the client alone decides whether the call
	 * waits for the flow.
	 */
	public String post(FlowRequest request, boolean synchronous) throws FlowClientException
	{
		return _client.post(request, synchronous);
	}

	public String postDebugRequest(FlowRequest request) throws FlowClientException
	{
		return _client.postDebugRequest(request);
	}

	public String killFlow(String id, int timeout) throws FlowClientException
	{
		return _client.killFlow(id);
	}

	/**
	 * The resume and step calls below each pass both the request and the timeout to the matching
	 * client method.
	 */
	public RunningStatus resume(RunningStatusRequest rsr, int timeout) throws FlowClientException
	{
		return _client.resume(rsr, timeout);
	}

	public RunningStatus step(RunningStatusRequest rsr, int timeout) throws FlowClientException
	{
		return _client.step(rsr, timeout);
	}

	public RunningStatus stepOut(RunningStatusRequest rsr, int timeout) throws FlowClientException
	{
		return _client.stepOut(rsr, timeout);
	}

	public RunningStatus stepOver(RunningStatusRequest rsr, int timeout) throws FlowClientException
	{
		return _client.stepOver(rsr, timeout);
	}

	public void setBreakInfo(String id, BreakInfo bi) throws FlowClientException
	{
		_client.setBreakInfo(id, bi);
	}

	/**
	 * Uses the same id and BreakInfo pair as setBreakInfo to find the breakpoint to remove.
	 */
	public void removeBreakInfo(String id, BreakInfo bi) throws FlowClientException
	{
		_client.removeBreakInfo(id, bi);
	}

	public RunningStatus showRequest(RunningStatusRequest rsr, int timeout) throws FlowClientException
	{
		return _client.showRequest(rsr, timeout);
	}

	public RunningStatus suspend(RunningStatusRequest rsr, int timeout) throws FlowClientException
	{
		return _client.suspend(rsr, timeout);
	}

	/**
	 * Runs only a mapping through the client and returns a MappingResult instead of a flow
	 * response.
	 */
	public MappingResult executeMapper(MappingRequest request) throws FlowClientException
	{
		return _client.executeMapper(request);
	}
}
