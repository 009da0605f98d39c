package com.pelvonia.asteria.testutil;

import com.pelvonia.asteria.flowengine2.framework.EngineAccepter;
import com.pelvonia.asteria.flowengine2.framework.ServerEngineAccepter;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

/**
 * The flow service as the shipped conf/flowservice.ifx sets it up, started under framework.Main
 * from the install folder, with its engine process below the licence check ({@link EngineAccepter}
 * in place of FlowAccepter, the other engine processes as {@link #shipped} has them) and its
 * Admin-HTTPD process on a free port of 127.0.0.1.
 */
public final class FlowService extends ServiceProcess {
	private FlowService(int port, Framework framework) {
		super(port, framework);
	}

	/** Starts the service with one project whose Flow elements are given; waits until /flow-rpc answers. */
	public static FlowService start(File root, String project, String flows) throws Exception {
		return start(root, project, flows, UnaryOperator.identity());
	}

	/** The same, with the test's own change to the ifx text (e.g. another process below its licence check). */
	public static FlowService start(File root, String project, String flows, UnaryOperator<String> change) throws Exception {
		int port = Framework.freePort();
		File data = Install.newDataFolder(root);
		File flowFile = new File(root, project + "-flows.xml");
		Files.write(flowFile.toPath(), flows.getBytes(StandardCharsets.UTF_8));
		String ifx = shipped(port, Framework.freePort(), "")
				.replaceFirst("(?s)<accepter class=\"" + ServerEngineAccepter.class.getName() + "\".*?</accepter>",
						"<accepter class=\"" + EngineAccepter.class.getName() + "\" pool=\"1\" max=\"1\">"
								+ "<param name=\"project\">" + project + "</param><param name=\"flows\">" + flowFile.getPath()
								+ "</param></accepter>");
		FlowService service = new FlowService(port,
				Framework.launch(data, "testservice.ifx", change.apply(ifx), System.getProperty("java.class.path")));
		long end = System.currentTimeMillis() + 90000;
		while (System.currentTimeMillis() < end && service.isAlive()) {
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

	/**
	 * The shipped flowservice.ifx as the tests start it below the licence check: without its
	 * standalone part (a standalone FlowService checks the licence first), with
	 * {@link ServerEngineAccepter} as the accepter of its engine processes (FlowAccepter,
	 * ParallelFlowAccepter), REST_PORT and Admin-HTTPD on port, FlowService-HTTPD on httpPort and
	 * the given param elements added to the FlowService-Engine accepter.
	 */
	public static String shipped(int port, int httpPort, String engineParams) throws Exception {
		return Framework.shipped("flowservice.ifx").replaceFirst("(?s)<standalone .*?</standalone>", "")
				.replaceAll("com\\.pelvonia\\.asteria\\.flowengine2\\.(framework|parallel)\\.(Parallel)?FlowAccepter",
						ServerEngineAccepter.class.getName())
				.replace("<param name=\"REST_PORT\">:21381</param>", "<param name=\"REST_PORT\">:" + port + "</param>" + engineParams)
				.replace("<param name=\"port\">21381</param>", "<param name=\"port\">" + port + "</param>")
				.replace("<param name=\"port\">21380</param>", "<param name=\"port\">" + httpPort + "</param>");
	}

	/**
	 * Runs FlowControl of the install folder as the user (with the password unless it is null)
	 * against the flow service's port with the given script lines, the folder home as its user home
	 * and the script's place; returns what it printed.
	 */
	public static String control(File home, int port, String user, String password, String... lines) throws Exception {
		File script = File.createTempFile("flow-ctrl", ".txt", home);
		Files.write(script.toPath(), List.of(lines));
		List<String> args = new ArrayList<>(List.of("-host:127.0.0.1", "-port:" + port, "-user:" + user));
		if (password != null) {
			args.add("-password:" + password);
		}
		args.add("-script:" + script.getPath());
		return Install.run(120, null, List.of("-Duser.home=" + home), "com.pelvonia.asteria.flowengine2.client.command.FlowControl",
				args.toArray(new String[0]));
	}

	/**
	 * A flow Main whose Start takes its arguments as flow variables and whose Mapper writes the
	 * variable Name (default "nobody") as its CSV output; endProperties go into its End.
	 */
	public static String nameToTextFlow(String endProperties) {
		return " <Flow name=\"Main\">\n"
				+ "  <Component parts=\"Start\" name=\"Start1\"><Property name=\"ArgumentSyncFlowVariables\">true</Property></Component>\n"
				+ "  <Variables><Field name=\"Name\" type=\"String\" default=\"nobody\"/></Variables>\n"
				+ "  <Component parts=\"Mapper\" name=\"Mapper1\">\n"
				+ "   <Property name=\"Mappings\"><m:Mapping name=\"Copy\"><m:Input name=\"Name\" type=\"flowVariable\"/>"
				+ "<m:Output name=\"Text\" type=\"field\"/></m:Mapping></Property>\n"
				+ "   " + FlowRunner.output("CSV", "Text:String") + "\n"
				+ "  </Component>\n"
				+ "  <Component parts=\"End\" name=\"End1\">" + endProperties + "</Component>\n"
				+ "  <Link name=\"L1\"><Input name=\"Start1\"/><Output name=\"Mapper1\"/></Link>\n"
				+ "  <Link name=\"L2\"><Input name=\"Mapper1\"/><Output name=\"End1\"/></Link>\n"
				+ " </Flow>\n";
	}
}
