package com.pelvonia.asteria.testutil;

import com.pelvonia.asteria.flowengine2.framework.EngineAccepter;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * The flow service as the shipped conf/flowservice.ifx sets it up, started under framework.Main
 * from the install folder, with its engine process below the licence check ({@link EngineAccepter}
 * in place of FlowAccepter) and its Admin-HTTPD process on a free port of 127.0.0.1.
 */
public final class FlowService {
	public final int port;
	private final Process process;
	private final File out;

	private FlowService(int port, Process process, File out) {
		this.port = port;
		this.process = process;
		this.out = out;
	}

	/** Starts the service with one project whose Flow elements are given; waits until /flow-rpc answers. */
	public static FlowService start(File root, String project, String flows) throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File data = Install.newDataFolder(root);
		File flowFile = new File(root, project + "-flows.xml");
		Files.write(flowFile.toPath(), flows.getBytes(StandardCharsets.UTF_8));
		String ifx;
		try (InputStream in = FlowService.class.getResourceAsStream("/com/pelvonia/asteria/iframework/res/conf/flowservice.ifx")) {
			ifx = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		ifx = ifx.replaceFirst("(?s)<standalone .*?</standalone>", "")
				.replaceFirst("(?s)<accepter class=\"com.pelvonia.asteria.flowengine2.framework.FlowAccepter\".*?</accepter>",
						"<accepter class=\"" + EngineAccepter.class.getName() + "\" pool=\"1\" max=\"1\">"
								+ "<param name=\"project\">" + project + "</param><param name=\"flows\">" + flowFile.getPath()
								+ "</param></accepter>")
				.replace("<param name=\"port\">21381</param>", "<param name=\"port\">" + port + "</param>");
		File conf = new File(data, "system/conf");
		conf.mkdirs();
		Files.write(new File(conf, "testservice.ifx").toPath(), ifx.getBytes(StandardCharsets.UTF_8));
		File out = new File(root, "service.txt");
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"),
				"com.pelvonia.asteria.framework.Main", "-console", "testservice.ifx", Install.HOME.getPath(), data.getPath())
				.redirectErrorStream(true).redirectOutput(out).start();
		FlowService service = new FlowService(port, process, out);
		long end = System.currentTimeMillis() + 90000;
		while (System.currentTimeMillis() < end && process.isAlive()) {
			try {
				HttpURLConnection c = (HttpURLConnection) new URL(service.url("/flow-rpc")).openConnection();
				c.setConnectTimeout(2000);
				c.setReadTimeout(5000);
				int status = c.getResponseCode();
				c.disconnect(); // no kept-alive connection left to hold a worker at shutdown
				if (status == 200) {
					return service;
				}
			} catch (java.io.IOException e) {
				// not listening yet
			}
			Thread.sleep(500);
		}
		service.stop();
		throw new AssertionError("flow service did not start:\n" + service.output());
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
