package com.pelvonia.asteria.testutil;

import java.io.File;
import java.net.Socket;

/**
 * A shipped .ifx (aac.ifx, mc.ifx, ...) started under framework.Main from the install folder,
 * with its listening port moved to a free port of 127.0.0.1. The changed copy is written to the
 * data folder's system/conf, where the program's clients of that service read its URL from.
 */
public final class IfxService extends ServiceProcess {
	private IfxService(int port, Framework framework) {
		super(port, framework);
	}

	/** Starts the shipped ifx whose accepter listens on the given port; waits until it listens. */
	public static IfxService start(File root, String ifxName, int shippedPort) throws Exception {
		return start(root, ifxName, shippedPort, "com.pelvonia.asteria.framework.Main");
	}

	/**
	 * The same with another launcher. A standalone control port of the ifx stays: initial settings
	 * stops itself through the one of the shipped ifx, which it reads from the new data folder.
	 */
	public static IfxService start(File root, String ifxName, int shippedPort, String mainClass) throws Exception {
		int port = Framework.freePort();
		String ifx = Framework.shipped(ifxName).replace("<param name=\"port\">" + shippedPort + "</param>",
				"<param name=\"port\">" + port + "</param>");
		IfxService service = new IfxService(port,
				Framework.launch(mainClass, Install.newDataFolder(root), ifxName, ifx, System.getProperty("java.class.path")));
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end && service.isAlive()) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return service;
			} catch (java.io.IOException e) {
				Thread.sleep(300);
			}
		}
		service.stop();
		throw new AssertionError(ifxName + " did not start:\n" + service.output());
	}
}
