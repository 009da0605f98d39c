package com.pelvonia.asteria.flowengine2.framework;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.ServerEngine;
import com.pelvonia.asteria.flowengine2.storage.TestRegistration;
import com.pelvonia.asteria.framework.AccepterManager;

/**
 * Test peer: the flow service's accepter started directly below its licence check. Its static
 * start runs what FlowAccepter.initializeStatic runs after ALM.checkFlowServiceLicense (the
 * ServerEngine with the process's parameters, its trigger manager included, and the request
 * queue that REQUEST_QUEUE_NAME names); the accepting itself is FlowAccepter's. Behind a first
 * engine process, it starts no engine of its own (the high-priority and parallel processes).
 * Parameter "components" names the component classes a test's flows use, as
 * "Name=class,Name=class"; they are put into the engine's ComponentManager by the test's own call,
 * as no component jar entry is registered without a licence.
 */
public class ServerEngineAccepter extends FlowAccepter {
	public static void initializeStatic(AccepterManager manager) throws Exception {
		ServerEngine engine = null;
		if (FlowEngine.isInitialized() == false) {
			engine = new ServerEngine(manager.getParameter());
		}
		FlowEngine.init(engine);
		for (String entry : manager.getParameter().getString("components", "").split(",")) {
			if (entry.contains("=")) {
				String[] nc = entry.trim().split("=");
				TestRegistration.register(FlowEngine.getComponentManager(), nc[0], Class.forName(nc[1]));
			}
		}
		AccepterWorkInfoQueueInfo info = new AccepterWorkInfoQueueInfo(manager.getProcessManager().getWorkInfoQueue());
		RequestQueue.TYPE type = RequestQueue.TYPE.valueOf(manager.getParameter().getString("REQUEST_QUEUE_NAME", "DEFAULT"));
		if (FlowEngine.getCheckPointManager() != null) { // none in a client engine (EngineAccepter's)
			FlowEngine.getCheckPointManager().setWorkInfoQueueInfo(info, type);
		}
		FlowEngine.getRequestQueueManager().initRequestQueue(type);
	}
}
