package com.pelvonia.asteria.testutil;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * A shipped .ifx (aac.ifx, mc.ifx, ...) started under framework.Main from the install folder,
 * with its listening port moved to a free port of 127.0.0.1. The changed copy is written to the
 * data folder's system/conf, where the program's clients of that service read its URL from.
 */
public final class IfxService {
	public final int port;
	private final Process process;
	private final File out;

	private IfxService(int port, Process process, File out) {
		this.port = port;
		this.process = process;
		this.out = out;
	}

	/** Starts the shipped ifx whose accepter listens on the given port; waits until it listens. */
	public static IfxService start(File root, String ifxName, int shippedPort) throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File data = Install.newDataFolder(root);
		File conf = new File(data, "system/conf");
		conf.mkdirs();
		String ifx;
		try (InputStream in = IfxService.class.getResourceAsStream("/com/pelvonia/asteria/iframework/res/conf/" + ifxName)) {
			ifx = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Files.write(new File(conf, ifxName).toPath(), ifx.replace("<param name=\"port\">" + shippedPort + "</param>",
				"<param name=\"port\">" + port + "</param>").getBytes(StandardCharsets.UTF_8));
		File out = new File(root, ifxName + ".txt");
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "com.pelvonia.asteria.framework.Main", "-console", ifxName,
				Install.HOME.getPath(), data.getPath()).redirectErrorStream(true).redirectOutput(out).start();
		IfxService service = new IfxService(port, process, out);
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end && process.isAlive()) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return service;
			} catch (java.io.IOException e) {
				Thread.sleep(300);
			}
		}
		service.stop();
		throw new AssertionError(ifxName + " did not start:\n" + service.output());
	}

	public String url(String path) {
		return "http://127.0.0.1:" + port + path;
	}

	/** What the service printed so far. */
	public String output() throws Exception {
		return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
	}

	/** The console command stops the processes and the program. */
	public void stop() throws Exception {
		try (OutputStream in = process.getOutputStream()) {
			in.write("shutdown\n".getBytes(StandardCharsets.UTF_8));
		} catch (java.io.IOException e) {
			// already gone
		}
		if (!process.waitFor(30, TimeUnit.SECONDS)) {
			process.destroyForcibly();
		}
	}
}
