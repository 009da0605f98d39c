/*
 * Integration tests that run the HTTP GET, HTTP POST and REST components inside compiled flows,
 * against a JDK HttpServer bound to a loopback port. The /echo context writes back, as one line,
 * the method, the raw query, the Content-Type header and the body, so each assertion checks
 * exactly what a component sent. /json returns a fixed JSON object and /missing returns 404. flow
 * and comp build the flow XML, and run executes flow "Main" and returns its text. start must
 * finish first, because base holds the port only once the server is bound.
 */
package com.pelvonia.asteria.flowlibrary2.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.execute.TestContext;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.flowengine2.interfaces.PluginResponse;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowlibrary2.component.network.HTTPClientGetComponent;
import com.pelvonia.asteria.flowlibrary2.component.network.HTTPClientPostComponent;
import com.pelvonia.asteria.flowlibrary2.component.network.RestComponent;
import com.pelvonia.asteria.flowlibrary2.component.network.restplugin.RestPluginConstants;
import com.pelvonia.asteria.flowlibrary2.component.network.restplugin.RestReceiver;
import com.pelvonia.asteria.testutil.FlowRunner;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.w3c.dom.Element;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HTTP client and REST components (parts 012, 015, 019) in flows run by the engine, against an
 * HTTP server of the test on a free local port.
 */
public class NetworkComponentsIT {
	/**
	 * Shared by every test and stopped once in stop.
	 */
	private static HttpServer server;
	private static String base;
	/**
	 * Pre-incremented in flow, so projects are named Network1, Network2 and so on, and no two
	 * compiled projects share a name.
	 */
	private static int count;

	/**
	 * The registered names are the values that comp writes into the parts attribute, so they must
	 * match exactly.
	 */
	@BeforeClass
	public static void start() throws Exception {
		FlowRunner.start();
		FlowRunner.register("HTTP(Get)", HTTPClientGetComponent.class);
		FlowRunner.register("HTTP(Post)", HTTPClientPostComponent.class);
		FlowRunner.register("REST", RestComponent.class);
		// Port 0 asks the OS for any free port, and a backlog of 0 leaves the queue length to the
		// system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// answers with the method, the query, the request's content type and its body
		server.createContext("/echo", ex -> {
			// A GET sends no body, so this is empty and the echo ends with "] " followed by
			// nothing.
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// getFirst returns null when the header is absent, which the concatenation prints as
			// "null", hence "[null]" in httpGet.
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			// For example, a GET of /echo?a=1&b=two with no body gives "GET a=1&b=two [null] ".
			reply(ex, 200, "text/plain; charset=utf-8", ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " [" + type + "] " + body);
		});
		server.createContext("/json", ex -> reply(ex, 200, "application/json", "{\"id\":7,\"name\":\"Ada\"}"));
		server.createContext("/missing", ex -> reply(ex, 404, "text/plain", "no such thing"));
		server.start();
		// Read from the bound address, because 0 was requested.
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	/**
	 * Declares the exact byte length so the client reads a fixed-length body; for UTF-8 text the
	 * byte count can differ from the character count. Closing the stream completes the exchange.
	 */
	private static void reply(HttpExchange ex, int status, String type, String text) throws java.io.IOException {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}

	/**
	 * The start component emits startOutput, and the given component XML strings follow it in
	 * order within flow "Main".
	 */
	private static Project flow(String startOutput, String... components) throws Exception {
		return FlowRunner.compile("Network" + (++count), FlowRunner.chain("Main", startOutput, components));
	}

	/**
	 * Always sets UseConnection to false, then adds name/value pairs; an odd trailing argument is
	 * appended raw as the output element. With ("URL", u, out) the loop runs only for i=0 (1 < 3),
	 * and the length 3 is odd, so out is appended.
	 */
	private static String comp(String parts, String... props) {
		StringBuilder sb = new StringBuilder("<Component parts=\"" + parts + "\"><Property name=\"UseConnection\">false</Property>");
		for (int i = 0; i + 1 < props.length; i += 2) {
			sb.append("<Property name=\"" + props[i] + "\">" + props[i + 1] + "</Property>");
		}
		if (props.length % 2 == 1) {
			sb.append(props[props.length - 1]);
		}
		return sb.append("</Component>").toString();
	}

	private static String run(Project p, String input) throws Exception {
		return FlowRunner.text(FlowRunner.run(p, "Main", input, null));
	}

	@Test
	public void httpGet() throws Exception {
		// The ampersand is escaped because the URL sits inside XML; the server receives the raw
		// query a=1&b=two.
		Project p = flow(FlowRunner.output("Text"), comp("HTTP(Get)", "URL", base + "/echo?a=1&amp;b=two", FlowRunner.output("Text")));
		assertEquals("GET a=1&b=two [null] ", run(p, ""));
		Project missing = flow(FlowRunner.output("Text"), comp("HTTP(Get)", "URL", base + "/missing", FlowRunner.output("Text")));
		// a status of 400 or more fails the component with the status line
		assertEquals("HTTP/1.1 404 Not Found", FlowRunner.failure(missing, "Main", "", null).getMessage());
	}

	@Test
	public void httpPost() throws Exception {
		// The header row's default supplies the Content-Type, and the URL has no query, so the
		// echo begins "POST null [text/plain]".
		Project p = flow(FlowRunner.output("Text"), comp("HTTP(Post)", "URL", base + "/echo",
				"RequestHeaders", "<Row Name=\"Content-Type\" Type=\"String\" Default=\"text/plain\"/>", FlowRunner.output("Text")));
		assertEquals("POST null [text/plain] posted body", run(p, "posted body"));
	}

	@Test
	public void restGetJsonAndPost() throws Exception {
		// The expected "q=x%20y" shows that the space in the parameter value is encoded as %20.
		Project get = flow(FlowRunner.output("Text"), comp("REST", "URL", base + "/echo", "HTTPMethod", "GET", "AdditionalAhead", "None",
				"URLParameters", "<Row Name=\"q\" Type=\"String\" Default=\"x y\"/>", FlowRunner.output("Text")));
		assertEquals("GET q=x%20y [null] ", run(get, ""));
		// Despite the variable name, the method is PUT.
		Project post = flow(FlowRunner.output("Text"), comp("REST", "URL", base + "/echo", "HTTPMethod", "PUT", FlowRunner.output("Text")));
		// the body of a PUT is the input stream, typed from its stream type
		assertEquals("PUT null [text/plain; charset=utf-8] {\"k\":1}", run(post, "{\"k\":1}"));
		// The output is JSON, and its text is parsed back to check the fields.
		Project json = flow(FlowRunner.output("Text"), comp("REST", "URL", base + "/json", "HTTPMethod", "GET", "AdditionalAhead", "None",
				FlowRunner.output("JSON")));
		org.json.JSONObject got = new org.json.JSONObject(run(json, ""));
		assertEquals(7, got.getInt("id"));
		assertEquals("Ada", got.getString("name"));
	}

	/**
	 * The designer's REST test: the engine hands a plugin request to a REST component, as its deploy
	 * interface does, and the REST plugin's receiver answers the same request.
	 */
	@Test
	public void restPluginTestRequest() throws Exception {
		// Takes the component straight from the engine's component manager rather than from a
		// compiled flow.
		Component c = FlowEngine.getComponentManager().getComponentInstance("REST");
		TestContext context = new TestContext(FlowEngine.getSuperUser(), c);
		PluginRequest request = new PluginRequest("REST");
		request.setParamString("UseConnection", "false");
		request.setParamString("URL", base + "/echo");
		request.setParamString("HTTPMethod", "POST");
		request.setParamString("Body", "plugin body");
		request.setParamString("RequestHeaders.X-Test", "yes");
		// Array elements are evaluated left to right, so pluginCall sees the request before
		// receive adds method.name to the same object.
		for (PluginResponse response : new PluginResponse[] {c.pluginCall(context, request), receive(context, request)}) {
			Element root = response.getDocument().getDocumentElement();
			// Each response document carries Status, Request and Response children; Request is the
			// text of the request sent, including its headers.
			assertEquals("HTTP/1.1 200 OK", DOMUtil.getChildText(DOMUtil.getChild(root, "Status")));
			assertTrue(DOMUtil.getChildText(DOMUtil.getChild(root, "Request")).contains("X-Test: yes"));
			assertTrue(DOMUtil.getChildText(DOMUtil.getChild(root, "Response")).endsWith("POST null [text/plain; charset=utf-8] plugin body"));
		}
	}

	/**
	 * Mutates the request it is given by setting the test method name, then hands it to a
	 * RestReceiver built on the same context.
	 */
	private static PluginResponse receive(TestContext context, PluginRequest request) throws Exception {
		request.setParamString("method.name", RestPluginConstants.METHOD_TEST);
		return new RestReceiver(context).receive(request);
	}
}
