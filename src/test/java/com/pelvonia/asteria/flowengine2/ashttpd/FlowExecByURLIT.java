package com.pelvonia.asteria.flowengine2.ashttpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvonia.asteria.flowengine2.framework.ServerEngineAccepter;
import com.pelvonia.asteria.testutil.FlowRunner;
import com.pelvonia.asteria.testutil.FlowService;
import com.pelvonia.asteria.testutil.Framework;
import com.pelvonia.asteria.testutil.Install;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * URL triggers of the shipped flow service (conf/flowservice.ifx, its engine process below the
 * licence check by {@link ServerEngineAccepter}, so with the trigger manager): flow-ctrl registers
 * a project and a URL trigger ("regist url"), and a GET of the URL under the /flowexec context
 * (FlowExecByURLForOld, the service user in the shipped SUPPORT_USERS) runs the flow with the
 * request's parameter and answers with its output; a URL without a trigger answers 404. A user
 * that the installer's tool (AACCommandLine) made has a context of its own in contextpath.xconf,
 * which the FlowService-HTTPD process serves.
 */
public class FlowExecByURLIT {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static Framework service;
	private static String base;
	private static String userBase;

	@BeforeClass
	public static void startService() throws Exception {
		File root = tmp.getRoot();
		File data = Install.newDataFolder(root);
		new File(data, "home/asu").mkdirs();
		// the user bob with its context, in the user store (its folder as the services' first start leaves it)
		new File(data, "data/aac").mkdirs();
		Install.run(60, null, List.of(), "com.pelvonia.asteria.flowengine2.client.aac.AACCommandLine", "createUser",
				"-datahome", data.getPath(), "-asuPassword", "", "-username", "/bob", "-password", "bobpw");
		int port = Framework.freePort();
		int httpPort = Framework.freePort();
		String ifx = FlowService.shipped(port, httpPort, "<param name=\"AAC\">INTERNAL</param><param name=\"components\">"
				+ "Start=com.pelvonia.asteria.flowlibrary2.component.control.StartComponent,"
				+ "End=com.pelvonia.asteria.flowlibrary2.component.control.EndComponent,"
				+ "Mapper=com.pelvonia.asteria.flowlibrary2.mapper.MapperComponent</param>");
		Files.writeString(new File(root, "Hello.xfp").toPath(), FlowRunner.project("Hello",
				FlowService.nameToTextFlow("<Property name=\"ReturnValue\">200</Property>")));
		service = Framework.launch(data, "urlservice.ifx", ifx, System.getProperty("java.class.path"));
		base = "http://127.0.0.1:" + port;
		userBase = "http://127.0.0.1:" + httpPort;
		long end = System.currentTimeMillis() + 120000;
		while (get(base + "/flow-rpc") < 0 && System.currentTimeMillis() < end) {
			Thread.sleep(500);
		}
	}

	@AfterClass
	public static void stopService() throws Exception {
		if (service != null) {
			service.stop();
		}
	}

	/** Runs FlowControl of the install folder as the user with the given script lines; returns what it printed. */
	private static String flowControl(String user, String password, String... lines) throws Exception {
		return FlowService.control(tmp.getRoot(), Integer.parseInt(base.substring(base.lastIndexOf(':') + 1)), user, password, lines);
	}

	@Test(timeout = 300000)
	public void urlTriggerRunsTheFlow() throws Exception {
		String printed = flowControl("/asu", "", "regist project Hello.xfp", "regist url Hello Main /hello");
		StringBuilder body = new StringBuilder();
		int status = get(base + "/flowexec/hello?Name=World", body);
		String all = body + "\nflow-ctrl:\n" + printed + "\nservice:\n" + service.output();
		assertEquals(all, 200, status);
		assertEquals(all, "\"World\"", body.toString().trim());
		// a URL with no trigger answers 404 with the error page
		StringBuilder missing = new StringBuilder();
		assertEquals(all, 404, get(base + "/flowexec/nosuch", missing));
		assertTrue(missing.toString(), missing.toString().contains("Error 404 - Page not found"));
	}

	@Test(timeout = 300000)
	public void usersUrlTriggerRunsAtItsOwnContext() throws Exception {
		String printed = flowControl("/bob", "bobpw", "regist project Hello.xfp", "regist url Hello Main /greet");
		StringBuilder body = new StringBuilder();
		int status = get(userBase + "/bob/greet?Name=Bob", body);
		String all = body + "\nflow-ctrl:\n" + printed + "\nservice:\n" + service.output();
		assertEquals(all, 200, status);
		assertEquals(all, "\"Bob\"", body.toString().trim());
	}

	/** The status of a GET (-1 when nothing listens), its body appended to the given builders. */
	private static int get(String url, StringBuilder... body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(2000);
		c.setReadTimeout(60000);
		try {
			int status = c.getResponseCode();
			try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
				String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
				for (StringBuilder b : body) {
					b.append(text);
				}
			}
			return status;
		} catch (java.io.IOException e) {
			return -1;
		} finally {
			c.disconnect();
		}
	}
}
