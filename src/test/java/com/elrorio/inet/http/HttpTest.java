package com.elrorio.inet.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class HttpTest {
	/** Answers "<method> <path?query> <body>" for every request. */
	private static HttpServer origin() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// The raw path and raw query echo the request as sent, e.g. "/items?id=7"; with no
			// query, no "?" is added.
			String uri = ex.getRequestURI().getRawPath() + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery());
			// trim drops the trailing space left by an empty body: "GET /items?id=7 " becomes "GET
			// /items?id=7".
			reply(ex, 200, (ex.getRequestMethod() + " " + uri + " " + body).trim());
		});
		server.start();
		return server;
	}

	/** A forwarding HTTP proxy: takes the absolute URL of a GET and fetches it from the origin. */
	private static HttpServer proxy() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// A request meant for a proxy carries the whole URL in its request line. A relative
			// URI means the client treated this server as the origin.
			if (!ex.getRequestURI().isAbsolute()) {
				reply(ex, 400, "not a proxy request");
				return;
			}
			// NO_PROXY sends the proxy's own fetch straight to the origin, whatever the JVM's
			// default proxy settings say.
			HttpURLConnection c = (HttpURLConnection) ex.getRequestURI().toURL().openConnection(Proxy.NO_PROXY);
			try (InputStream in = c.getInputStream()) {
				reply(ex, c.getResponseCode(), "via proxy: " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		});
		server.start();
		return server;
	}

	/** A CONNECT tunnel (what Http.setProxyType("HTTP") talks to) answering with status; counts the tunnels it opened. */
	private static ServerSocket tunnel(int[] opened, String status) throws Exception {
		ServerSocket ss = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			// One tunnel is served at a time until the test closes the server socket; accept then
			// throws and the loop ends.
			while (!ss.isClosed()) {
				try (Socket in = ss.accept()) {
					ByteArrayOutputStream head = new ByteArrayOutputStream();
					while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) head.write(in.getInputStream().read());
					String[] target = head.toString("ISO-8859-1").split(" ")[1].split(":"); // CONNECT host:port HTTP/1.x
					// The target is reached before any status is written, so a failed connect
					// falls into the catch and the client gets no success line.
					try (Socket out = new Socket(target[0], Integer.parseInt(target[1]))) {
						in.getOutputStream().write((status + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
						// An int array lets the lambda change the count. The test reads it after
						// its request has gone through the tunnel.
						opened[0]++;
						// One thread copies from the origin back to the client while this thread
						// copies the other way; join waits for both directions before the sockets
						// close.
						Thread back = new Thread(() -> pump(out, in));
						back.start();
						pump(in, out);
						back.join();
					}
				} catch (Exception e) {
					// closed
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return ss;
	}

	private static void pump(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			// A half-close passes end of stream on to the other side, while the reverse direction
			// can still finish.
			to.shutdownOutput();
		} catch (Exception e) {
			// the other side went away
		}
	}

	private static void reply(HttpExchange ex, int code, String text) throws java.io.IOException {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain");
		// The known length becomes the Content-Length, and close ends the exchange.
		ex.sendResponseHeaders(code, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	@Test(timeout = 60000)
	public void getAndPostDirectAndThroughAnHttpProxy() throws Exception {
		HttpServer origin = origin(), proxy = proxy();
		try {
			String base = "http://127.0.0.1:" + origin.getAddress().getPort();
			Http http = new Http();
			http.setTimeout(20000);

			HttpResponse get = http.getResponse(new HttpRequest(base + "/items?id=7"));
			assertEquals(200, get.getResponseCode());
			assertEquals("GET /items?id=7", get.getBody());

			HttpRequest post = new HttpRequest(base + "/form", "POST");
			// The parameters are form-encoded in the order they were added, as the echo shows:
			// "Ann Lee" becomes "Ann+Lee", joined by "&".
			post.addParameter("name", "Ann Lee");
			post.addParameter("n", "1");
			HttpResponse posted = http.getResponse(post);
			assertEquals(200, posted.getResponseCode());
			assertEquals("POST /form name=Ann+Lee&n=1", posted.getBody());

			HttpRequest viaProxy = new HttpRequest(base + "/items?id=8");
			// A proxy host set on the request sends the absolute URL to the forwarding proxy,
			// which the "via proxy: " prefix in the body confirms.
			viaProxy.setProxyHost("127.0.0.1", proxy.getAddress().getPort());
			HttpResponse proxied = http.getResponse(viaProxy);
			assertEquals(200, proxied.getResponseCode());
			assertEquals("via proxy: GET /items?id=8", proxied.getBody());

			int[] opened = {0};
			try (ServerSocket tunnel = tunnel(opened, "HTTP/1.0 200 Connection established")) {
				Http tunnelled = new Http();
				tunnelled.setTimeout(20000);
				// Proxy type "HTTP" on the client opens a CONNECT tunnel instead. The tunnel only
				// copies bytes, so the body has no prefix and the counter shows one tunnel.
				tunnelled.setProxyType("HTTP");
				tunnelled.setProxyHost("127.0.0.1", tunnel.getLocalPort());
				HttpResponse r = tunnelled.getResponse(new HttpRequest(base + "/items?id=9"));
				assertEquals("GET /items?id=9", r.getBody());
				assertEquals(1, opened[0]);
			}
			// a proxy may give no reason phrase after the status code
			try (ServerSocket tunnel = tunnel(opened, "HTTP/1.1 200")) {
				Http tunnelled = new Http();
				tunnelled.setTimeout(20000);
				tunnelled.setProxyType("HTTP");
				tunnelled.setProxyHost("127.0.0.1", tunnel.getLocalPort());
				HttpResponse r = tunnelled.getResponse(new HttpRequest(base + "/items?id=10"));
				assertEquals("GET /items?id=10", r.getBody());
				// Both tunnels share the counter, so the second one must bring it to 2.
				assertEquals(2, opened[0]);
			}
		} finally {
			origin.stop(0);
			proxy.stop(0);
		}
	}

	/** A streamed file upload gets the code of the reply's status line. */
	@Test(timeout = 60000)
	public void streamedUploadHasTheResponseCode() throws Exception {
		File file = File.createTempFile("upload", ".txt");
		try (ServerSocket ss = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"))) {
			Files.write(file.toPath(), "file body".getBytes(StandardCharsets.UTF_8));
			Thread server = new Thread(() -> {
				try (Socket s = ss.accept()) {
					s.setSoTimeout(1000); // the streamed request has no length: it is read until the client waits
					ByteArrayOutputStream got = new ByteArrayOutputStream();
					try {
						int b;
						while ((b = s.getInputStream().read()) != -1) got.write(b);
					} catch (java.net.SocketTimeoutException e) {
						// all sent
					}
					// A complete multipart body ends with the closing boundary's "--\r\n".
					// Answering "cut short" otherwise lets the body assertion catch a truncated
					// upload.
					String reply = got.toString("UTF-8").endsWith("--\r\n") ? "stored" : "cut short";
					// The HTTP/1.0 reply has no Content-Length, so its body ends when
					// try-with-resources closes the socket.
					s.getOutputStream().write(("HTTP/1.0 201 Created\r\nContent-Type: text/plain\r\n\r\n" + reply).getBytes(StandardCharsets.US_ASCII));
				} catch (Exception e) {
					// closed
				}
			});
			server.setDaemon(true);
			server.start();
			HttpFileUpload upload = new HttpFileUpload("http://127.0.0.1:" + ss.getLocalPort() + "/up");
			// This only prepares the upload; the bytes go out in getResponse below.
			upload.streamFileToServer("file", "a.txt", file);
			Http http = new Http();
			http.setTimeout(20000);
			HttpResponse response = http.getResponse(upload);
			assertEquals(201, response.getResponseCode());
			assertEquals("stored", response.getBody());
		} finally {
			file.delete();
		}
	}

	/** Two URLs that redirect to each other end with an HttpException. */
	@Test(timeout = 20000)
	public void redirectCycleEndsWithHttpException() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// /a points to /b and every other path to /a, so the redirects never end. HttpSession
			// must stop with HttpException, and the test's 20-second timeout fails it if it loops.
			ex.getResponseHeaders().set("Location", ex.getRequestURI().getPath().equals("/a") ? "/b" : "/a");
			reply(ex, 302, "moved");
		});
		server.start();
		try {
			new HttpSession().getResponse("http://127.0.0.1:" + server.getAddress().getPort() + "/a");
			fail("the redirect cycle was followed without end");
		} catch (HttpException e) {
			// expected
		} finally {
			server.stop(0);
		}
	}
}
