package com.pelvonia.asteria.flowlibrary2.component.network;

import static org.junit.Assert.assertEquals;

import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.testutil.FlowRunner;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** HTTP(Get), HTTP(Post) and REST (020) run in flows against a com.sun.net.httpserver peer on a free port. */
public class HttpComponentsIT {
	private static HttpServer server;
	private static String base;
	private static int seq;

	@BeforeClass
	public static void setUp() throws Exception {
		FlowRunner.start();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// answers with the method, query, content type and body it got
		server.createContext("/echo", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
					+ (type == null ? "-" : type) + " " + body).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		// a redirect whose Location is relative to the requested URL
		server.createContext("/moved", exchange -> {
			exchange.getResponseHeaders().add("Location", "/echo?moved=1");
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		});
		server.createContext("/missing", exchange -> {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		FlowRunner.register("HTTP(Get)", HTTPClientGetComponent.class);
		FlowRunner.register("HTTP(Post)", HTTPClientPostComponent.class);
		FlowRunner.register("REST", RestComponent.class);
	}

	@AfterClass
	public static void tearDown() {
		server.stop(0);
	}

	private static String http(String parts, String url, String... props) {
		StringBuilder sb = new StringBuilder("<Component parts=\"" + parts + "\"><Property name=\"UseConnection\">false</Property>"
				+ "<Property name=\"URL\">" + url + "</Property><Property name=\"RetryCount\">0</Property>"
				+ "<Property name=\"RetryInterval\">0</Property>");
		for (int i = 0; i < props.length; i += 2) {
			sb.append("<Property name=\"").append(props[i]).append("\">").append(props[i + 1]).append("</Property>");
		}
		return sb.append(FlowRunner.output("Text")).append("</Component>\n").toString();
	}

	private static Project project(String startOutput, String component) throws Exception {
		return FlowRunner.compile("HttpIT" + (++seq), FlowRunner.chain("Main", startOutput, component));
	}

	@Test
	public void httpGet() throws Exception {
		Project p = project("", http("HTTP(Get)", base + "/echo?q=1"));
		assertEquals("GET q=1 - ", FlowRunner.text(FlowRunner.run(p, "Main", null, null)));
	}

	@Test
	public void httpPostFollowsARelativeRedirect() throws Exception {
		Project p = project(FlowRunner.output("Text"), http("HTTP(Post)", base + "/moved"));
		assertEquals("POST moved=1 - posted text", FlowRunner.text(FlowRunner.run(p, "Main", "posted text", null)));
	}

	@Test
	public void httpGetNotFoundIsHttpException() throws Exception {
		Project p = project("", http("HTTP(Get)", base + "/missing"));
		assertEquals(1, ((FlowException) FlowRunner.failure(p, "Main", null, null)).getState());
	}

	@Test
	public void httpPost() throws Exception {
		Project p = project(FlowRunner.output("Text"), http("HTTP(Post)", base + "/echo"));
		assertEquals("POST null - posted text", FlowRunner.text(FlowRunner.run(p, "Main", "posted text", null)));
	}

	@Test
	public void restPutWithParameters() throws Exception {
		Project p = project(FlowRunner.output("Text"), http("REST", base + "/echo", "HTTPMethod", "PUT",
				"URLParameters", "<Row Name=\"id\" Default=\"7\"/>", "RequestHeaders", "<Row Name=\"Content-Type\" Default=\"application/json\"/>"));
		assertEquals("PUT id=7 application/json {\"a\":1}", FlowRunner.text(FlowRunner.run(p, "Main", "{\"a\":1}", null)));
	}
}
