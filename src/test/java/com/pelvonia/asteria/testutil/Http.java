package com.pelvonia.asteria.testutil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

/**
 * Test helper: the HTTP calls of the service ITs, answered as the status, the body (the error body
 * from status 400 on) and the Location header.
 */
public final class Http {
	private Http() {
	}

	/** Waits up to 120 s for the URL to answer at all; else fails with the URL and what the service printed. */
	public static void await(String url, Callable<String> output) throws Exception {
		long end = System.currentTimeMillis() + 120000;
		while (System.currentTimeMillis() < end) {
			try {
				HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
				c.setConnectTimeout(2000);
				c.setReadTimeout(5000);
				c.getResponseCode();
				c.disconnect();
				return;
			} catch (IOException e) {
				Thread.sleep(500);
			}
		}
		throw new AssertionError("not listening: " + url + "\n" + output.call());
	}

	/** A connection for a call with a read timeout of 60 s; the request header is set when its value is not null. */
	public static HttpURLConnection open(String method, String url, String header, String value) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		c.setReadTimeout(60000);
		if (value != null) {
			c.setRequestProperty(header, value);
		}
		return c;
	}

	/**
	 * Sends the body when one is given (JSON when it starts with "{", else a form) and returns the
	 * status, the body and the Location header of the answer.
	 */
	public static String[] send(HttpURLConnection c, String body) throws IOException {
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", body.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
			try (OutputStream o = c.getOutputStream()) {
				o.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = c.getResponseCode();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
			if (in != null) {
				in.transferTo(out);
			}
		}
		return new String[] { String.valueOf(status), out.toString(StandardCharsets.UTF_8), c.getHeaderField("Location") };
	}

	/** The sessionId of a login's JSON answer. */
	public static String sessionId(String login) {
		return login.replaceFirst("(?s).*\"sessionId\"\\s*:\\s*\"([^\"]+)\".*", "$1");
	}
}
