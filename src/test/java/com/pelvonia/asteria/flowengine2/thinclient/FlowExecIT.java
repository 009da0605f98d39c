/*
 * Starts one flow service for the class with project Hello and checks its clients against it.
 * FlowExec of the install folder runs in a child JVM for a known and an unknown flow. The flow
 * HTTP client is checked for its CONNECT tunnel through a one-connection proxy socket. The REST
 * session client is checked for login, logout, refusal of a wrong password and release of another
 * session. All tests share the one service.
 */
package com.pelvonia.asteria.flowengine2.thinclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.communication.client.AsteriaSessionClientRest;
import com.pelvonia.asteria.flowengine2.thinclient.util.HttpClient;
import com.pelvonia.asteria.rest.RestCallHandler;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.testutil.FlowService;
import com.pelvonia.asteria.testutil.Install;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.FutureTask;

import javax.net.ssl.SSLSocketFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The clients of the flow service against it: FlowExec of the install folder runs a flow through
 * FlowRPCServlet, and the communication client (AsteriaSessionClientRest) logs in over the REST
 * services, of the shipped flowservice.ifx started as {@link FlowService} starts it.
 */
public class FlowExecIT {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static FlowService service;

	@BeforeClass
	public static void startService() throws Exception {
		// Project Hello holds the flow that FlowService.nameToTextFlow builds; the tests run its
		// flow Main with Name=World.
		service = FlowService.start(tmp.getRoot(), "Hello", FlowService.nameToTextFlow(""));
	}

	@AfterClass
	public static void stopService() throws Exception {
		// service is null when the start threw.
		if (service != null) {
			service.stop();
		}
	}

	private static String serviceOutput() throws Exception {
		return service.output();
	}

	private static String flowExec(String flow) throws Exception {
		// Runs FlowExec in its own JVM with a 90 s limit, always passing Name=World, so a
		// successful run prints World in quotes.
		return Install.run(90, null, Collections.emptyList(), "com.pelvonia.asteria.flowengine2.thinclient.app.FlowExec",
				"-host:127.0.0.1", "-port:" + service.port, "-user:/asu", "-project:Hello", "-flow:" + flow, "-p:Name=World");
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
		// An unknown flow comes back as error FLEG_E_2127 naming /asu.Hello.NoSuchFlow, with no
		// result.
		assertTrue(printed + "\nservice:\n" + serviceOutput(), printed.contains("ErrorCode: FLEG_E_2127"));
		assertTrue(printed, printed.contains("Flow not found. : /asu.Hello.NoSuchFlow"));
		assertFalse(printed, printed.contains("\"World\""));
	}

	/** The flow client's https request through a proxy asks it for a tunnel to the target and starts TLS in it. */
	@Test(timeout = 120000)
	public void httpsThroughAProxyTunnelsToTheTarget() throws Exception {
		// Port 0 on loopback with a backlog of 1, since only a single connection is needed.
		try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Acts as the proxy once: reads the request line, skips headers up to the blank line,
			// answers 200, then returns the request line and the first byte sent through the
			// tunnel.
			FutureTask<String> seen = new FutureTask<>(() -> {
				try (Socket s = proxy.accept()) {
					// A 10 s read timeout keeps the task from hanging if the client sends nothing.
					s.setSoTimeout(10000);
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
					String request = in.readLine();
					while (!in.readLine().isEmpty()) {
					}
					s.getOutputStream().write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
					// a TLS handshake record (22) follows in the tunnel
					return request + " / " + in.read();
				}
			});
			new Thread(seen).start();
			HttpClient client = new HttpClient();
			client.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
			client.setProxy("127.0.0.1", proxy.getLocalPort());
			try {
				// The proxy closes after one byte, so the request must fail; fail throws an
				// AssertionError, which the catch of Exception does not take.
				client.get(new URL("https://flow.example:8443/x"));
				fail("the proxy closed the tunnel");
			} catch (Exception expected) {
			}
			// get waits for the proxy task; 22 is the TLS handshake record type, so TLS started
			// inside the tunnel.
			assertEquals("CONNECT flow.example:8443 HTTP/1.0 / 22", seen.get());
		}
	}

	@Test(timeout = 120000)
	public void sessionClientLogsInOverRestAndIsRefusedAWrongPassword() throws Exception {
		AsteriaSessionClientRest client = new AsteriaSessionClientRest(new RestCallHandler(service.url("")));
		String session = client.login("/asu", new Password("".toCharArray()), 600);
		assertTrue(session, client.isLoggedIn() && !session.isEmpty());
		assertEquals("/asu", client.getLoginUser().getCanonicalName());
		assertEquals("1000.0", client.getProductVersion());
		assertTrue(client.logout());
		assertFalse(client.isLoggedIn());
		try {
			// A wrong password throws AsteriaClientException and leaves the client logged out.
			client.login("/asu", new Password("wrong".toCharArray()), 600);
			fail("logged in with a wrong password");
		} catch (AsteriaClientException e) {
			assertFalse(client.isLoggedIn());
		}
	}

	@Test(timeout = 120000)
	public void sessionClientReleasesTheSessionItNames() throws Exception {
		AsteriaSessionClientRest client = new AsteriaSessionClientRest(new RestCallHandler(service.url("")));
		AsteriaSessionClientRest other = new AsteriaSessionClientRest(new RestCallHandler(service.url("")));
		client.login("/asu", new Password("".toCharArray()), 600);
		// Two logins of /asu give two sessions; client then releases the other's session by its
		// id.
		String session = other.login("/asu", new Password("".toCharArray()), 600);
		assertTrue(client.releaseSession(session));
		// Only the released session ends; the releasing client's own session stays alive.
		assertFalse(other.isSessionAlived());
		assertTrue(client.isSessionAlived());
		assertTrue(client.logout());
	}
}
