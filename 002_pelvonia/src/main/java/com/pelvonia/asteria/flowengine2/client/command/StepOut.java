/*
 * Reuses Step's argument parsing, request building and response formatting, and only replaces the
 * client call with stepOut.
 */
package com.pelvonia.asteria.flowengine2.client.command;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.flowengine2.client.ExecuteClient;
import com.pelvonia.asteria.flowengine2.execute.RunningStatus;
import com.pelvonia.asteria.flowengine2.interfaces.RunningStatusRequest;

public class StepOut extends Step {

	public StepOut() {
		this("stepout");
	}

	public StepOut(String name) {
		super(name);
	}

	/**
	 * Invoked by Step.run with the request already carrying the parsed flags.
	 */
	protected RunningStatus doStepCommand(ExecuteClient client,
			RunningStatusRequest request)
			throws AsteriaClientException
	{
		return client.stepOut(request);
	}

}
