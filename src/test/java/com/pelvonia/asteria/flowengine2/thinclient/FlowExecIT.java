package com.pelvonia.asteria.flowengine2.thinclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.communication.client.AsteriaSessionClientRest;
import com.pelvonia.asteria.flowengine2.framework.EngineAccepter;
import com.pelvonia.asteria.rest.RestCallHandler;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.testutil.FlowRunner;
import com.pelvonia.asteria.testutil.Install;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The clients of the flow service against it: FlowExec of the install folder runs a flow through
 * FlowRPCServlet, and the communication client (AsteriaSessionClientRest) logs in over the REST
 * services. The servlets are hosted on the program's net.http server and the engine below its
 * licence check ({@link EngineAccepter}), joined by the framework as the flow service joins them:
 * one .ifx, one process each.
 */
public class FlowExecIT {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static Process server;
	private static int port;
	private static File out;

	@BeforeClass
	public static void startService() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File data = Install.newDataFolder(tmp.getRoot());
		File flows = new File(tmp.getRoot(), "hello-flows.xml");
		Files.write(flows.toPath(), (" <Flow name=\"Main\">\n"
				+ "  <Component parts=\"Start\" name=\"Start1\"><Property name=\"ArgumentSyncFlowVariables\">true</Property></Component>\n"
				+ "  <Variables><Field name=\"Name\" type=\"String\" default=\"nobody\"/></Variables>\n"
				+ "  <Component parts=\"Mapper\" name=\"Mapper1\">\n"
				+ "   <Property name=\"Mappings\"><m:Mapping name=\"Copy\"><m:Input name=\"Name\" type=\"flowVariable\"/>"
				+ "<m:Output name=\"Text\" type=\"field\"/></m:Mapping></Property>\n"
				+ "   " + FlowRunner.output("CSV", "Text:String") + "\n"
				+ "  </Component>\n"
				+ "  <Component parts=\"End\" name=\"End1\"/>\n"
				+ "  <Link name=\"L1\"><Input name=\"Start1\"/><Output name=\"Mapper1\"/></Link>\n"
				+ "  <Link name=\"L2\"><Input name=\"Mapper1\"/><Output name=\"End1\"/></Link>\n"
				+ " </Flow>\n").getBytes(StandardCharsets.UTF_8));
		File conf = new File(data, "system/conf");
		conf.mkdirs();
		Files.write(new File(conf, "flowrpc.ifx").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<framework xmlns=\"http://www.pelvonia.com/asteria/framework\">\n"
				+ "  <logconf>logsetting.xconf</logconf>\n"
				+ "  <processes watchinterval=\"2000\">\n"
				+ "    <process id=\"FlowService-Engine\" timeout=\"0\" queuesize=\"64\">\n"
				+ "      <accepter class=\"" + EngineAccepter.class.getName() + "\" pool=\"1\" max=\"1\">\n"
				+ "        <param name=\"project\">Hello</param>\n"
				+ "        <param name=\"flows\">" + flows.getPath() + "</param>\n"
				+ "      </accepter>\n"
				+ "      <worker class=\"com.pelvonia.asteria.flowengine2.framework.FlowWorker\" pool=\"2\" max=\"4\" add=\"1\"/>\n"
				+ "    </process>\n"
				+ "    <process id=\"FlowService-RPC\" timeout=\"0\" queuesize=\"64\">\n"
				+ "      <accepter class=\"com.pelvonia.asteria.net.SocketAccepter\" pool=\"1\" max=\"1\">\n"
				+ "        <param name=\"port\">" + port + "</param>\n"
				+ "      </accepter>\n"
				+ "      <worker class=\"com.pelvonia.asteria.net.http.HttpWorker\" pool=\"2\" max=\"4\" add=\"1\">\n"
				+ "        <param name=\"config\"><context path=\"/flow-rpc\" class=\"com.pelvonia.asteria.flowengine2.thinserver.FlowRPCServlet\"/>"
				+ "<context path=\"/rest/ascore\" class=\"com.pelvonia.asteria.rest.RestServlet\">"
				+ "<param name=\"rest.servicespkg\">com.pelvonia.asteria.rest.restservices</param>"
				+ "<param name=\"rest.serializerhandler\">com.pelvonia.asteria.communication.serializer.AscoreJsonSerializerHandler</param>"
				+ "</context></param>\n"
				+ "      </worker>\n"
				+ "    </process>\n"
				+ "  </processes>\n"
				+ "</framework>\n").getBytes(StandardCharsets.UTF_8));
		out = new File(tmp.getRoot(), "service.txt");
		server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"),
				"com.pelvonia.asteria.framework.Main", "-console", "flowrpc.ifx", Install.HOME.getPath(), data.getPath())
				.redirectErrorStream(true).redirectOutput(out).start();
		// ready when the servlet answers its GET page
		long end = System.currentTimeMillis() + 90000;
		while (System.currentTimeMillis() < end && server.isAlive()) {
			try {
				HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/flow-rpc").openConnection();
				c.setConnectTimeout(2000);
				c.setReadTimeout(5000);
				int status = c.getResponseCode();
				c.disconnect(); // no kept-alive connection left to hold a worker at shutdown
				if (status == 200) {
					return;
				}
			} catch (java.io.IOException e) {
				// not listening yet
			}
			Thread.sleep(500);
		}
		throw new AssertionError("flow RPC service did not start:\n" + serviceOutput());
	}

	@AfterClass
	public static void stopService() throws Exception {
		if (server == null) {
			return;
		}
		try (OutputStream in = server.getOutputStream()) {
			in.write("shutdown\n".getBytes(StandardCharsets.UTF_8));
		} catch (java.io.IOException e) {
			// already gone
		}
		if (!server.waitFor(30, TimeUnit.SECONDS)) {
			server.destroyForcibly();
		}
	}

	private static String serviceOutput() throws Exception {
		return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
	}

	private static String flowExec(String flow) throws Exception {
		return Install.run(90, null, Collections.emptyList(), "com.pelvonia.asteria.flowengine2.thinclient.app.FlowExec",
				"-host:127.0.0.1", "-port:" + port, "-user:/asu", "-project:Hello", "-flow:" + flow, "-p:Name=World");
	}

	@Test(timeout = 120000)
	public void runsTheFlowAndPrintsItsResult() throws Exception {
		String printed = flowExec("Main");
		assertTrue(printed + "\nservice:\n" + serviceOutput(), printed.contains("\"World\""));
		assertFalse(printed, printed.contains("ErrorCode"));
	}

	@Test(timeout = 120000)
	public void reportsAWrongFlowName() throws Exception {
		String printed = flowExec("NoSuchFlow");
		assertTrue(printed + "\nservice:\n" + serviceOutput(), printed.contains("ErrorCode: FLEG_E_2127"));
		assertTrue(printed, printed.contains("Flow not found. : /asu.Hello.NoSuchFlow"));
		assertFalse(printed, printed.contains("\"World\""));
	}

	@Test(timeout = 120000)
	public void sessionClientLogsInOverRestAndIsRefusedAWrongPassword() throws Exception {
		AsteriaSessionClientRest client = new AsteriaSessionClientRest(new RestCallHandler("http://127.0.0.1:" + port));
		String session = client.login("/asu", new Password("".toCharArray()), 600);
		assertTrue(session, client.isLoggedIn() && !session.isEmpty());
		assertEquals("/asu", client.getLoginUser().getCanonicalName());
		assertEquals("1000.0", client.getProductVersion());
		assertTrue(client.logout());
		assertFalse(client.isLoggedIn());
		try {
			client.login("/asu", new Password("wrong".toCharArray()), 600);
			fail("logged in with a wrong password");
		} catch (AsteriaClientException e) {
			assertFalse(client.isLoggedIn());
		}
	}
}
