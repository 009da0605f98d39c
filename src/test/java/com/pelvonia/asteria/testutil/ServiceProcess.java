package com.pelvonia.asteria.testutil;

/**
 * A framework.Main process of the install folder whose service listens on a port of 127.0.0.1:
 * the base of {@link FlowService} and {@link IfxService}.
 */
public class ServiceProcess {
	public final int port;
	private final Framework framework;

	ServiceProcess(int port, Framework framework) {
		this.port = port;
		this.framework = framework;
	}

	public boolean isAlive() {
		return framework.isAlive();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + port + path;
	}

	/** What the service printed so far. */
	public String output() throws Exception {
		return framework.output();
	}

	/** The console command stops the processes and the program. */
	public void stop() throws Exception {
		framework.stop();
	}
}
