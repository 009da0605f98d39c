package com.pelvonia.asteria.flowservice.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvonia.asteria.testutil.FlowService;
import com.pelvonia.asteria.testutil.Http;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The flow service's REST API (/flow-rest of the shipped flowservice.ifx) against the service
 * started as {@link FlowService} starts it: log in, list, run a flow, and a call without login.
 * Triggers are kept by the server engine, which starts only behind the licence check.
 */
public class FlowRestIT {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static FlowService service;
	private static String session;

	@BeforeClass
	public static void startService() throws Exception {
		service = FlowService.start(tmp.getRoot(), "Hello", FlowService.nameToTextFlow(""));
		String[] login = call("POST", "/flow-rest/auth/login.json?user=asu&password=", null);
		assertEquals(login[1] + "\n" + service.output(), "200", login[0]);
		session = Http.sessionId(login[1]);
	}

	@AfterClass
	public static void stopService() throws Exception {
		if (service != null) {
			service.stop();
		}
	}

	/** Returns the status and the body of a call, with the session header when one is given. */
	private static String[] call(String method, String path, String sessionId) throws Exception {
		return Http.send(Http.open(method, service.url(path), "X-Fs-SessionId", sessionId), null);
	}

	@Test(timeout = 120000)
	public void listsProjectsFlowsSessionsAndWorkers() throws Exception {
		String[] projects = call("GET", "/flow-rest/project/list.json", session);
		assertTrue(projects[0] + projects[1], projects[1].contains("Hello"));
		String[] flows = call("GET", "/flow-rest/flow/list.json?project=Hello", session);
		assertTrue(flows[0] + flows[1], flows[1].contains("Main"));
		for (String list : new String[] { "session", "worker" }) {
			String[] r = call("GET", "/flow-rest/" + list + "/list.json", session);
			assertEquals(list + ": " + r[1], "200", r[0]);
		}
	}

	@Test(timeout = 120000)
	public void runsAFlowAndReturnsItsResult() throws Exception {
		String[] r = call("POST", "/flow-rest/flow/execute.stream?project=Hello&flow=Main&arg.Name=World", session);
		assertEquals(r[1] + "\n" + service.output(), "200", r[0]);
		assertEquals("\"World\"", r[1].trim());
	}

	@Test(timeout = 120000)
	public void refusesACallWithoutLogin() throws Exception {
		String[] r = call("GET", "/flow-rest/project/list.json", null);
		assertEquals(r[1], "403", r[0]);
		assertTrue(r[1], !r[1].contains("Hello"));
	}
}
