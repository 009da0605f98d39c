package com.pelvonia.asteria.flowengine2.framework;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.framework.Accepter;
import com.pelvonia.asteria.framework.AccepterManager;
import com.pelvonia.asteria.framework.WorkInfo;
import com.pelvonia.asteria.testutil.FlowRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Test peer: the flow service's accepter below its licence check. It starts the engine with
 * {@link FlowRunner}, registers the project whose Flow elements are in the file of parameter
 * "flows" under the name of parameter "project", and hands the engine's queued requests to the
 * process's FlowWorkers, as FlowAccepter does.
 */
public class EngineAccepter extends Accepter {
	public static void initializeStatic(AccepterManager manager) throws Exception {
		FlowRunner.start();
		String flows = new String(Files.readAllBytes(new File(manager.getParameter().getString("flows", null)).toPath()),
				StandardCharsets.UTF_8);
		FlowRunner.compile(manager.getParameter().getString("project", null), flows);
	}

	@Override
	public WorkInfo accept() {
		return (WorkInfo) FlowEngine.getRequestQueueManager().getRequestQueue(RequestQueue.TYPE.DEFAULT).waitQueue();
	}

	@Override
	public void stopRequest() {
		getThread().interrupt();
	}
}
