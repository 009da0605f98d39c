package com.pelvonia.asteria.mc2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvonia.asteria.flowengine2.server.configuration.ServerXconf;
import com.pelvonia.asteria.testutil.IfxService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The management console (/mc of the shipped mc.ifx, FrontServlet) with its web API (/mcapi) in
 * the same MC-HTTPD process, and the AAC service it logs users in with.
 */
public class ConsoleIT {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static IfxService aac;
	private static IfxService mc;
	private static String cookie;

	@BeforeClass
	public static void startConsole() throws Exception {
		aac = IfxService.start(tmp.getRoot(), "aac.ifx", 21384);
		// server.xconf as the server engine writes it at its start, which lies behind the licence check
		ServerXconf server = new ServerXconf(ServerXconf.getFile(new File(tmp.getRoot(), "data/system/license")));
		server.add(ServerXconf.PROP_SERVER_ID, "0123456789abcdef0123456789abcdef");
		server.add(ServerXconf.PROP_SERVER_NAME, "testserver");
		server.save();
		mc = IfxService.start(tmp.getRoot(), "mc.ifx", 28080);
		String[] login = call("POST", "/mcapi/auth/login.json", "userName=asu&password=&getRole=true");
		assertEquals(login[1] + "\n" + mc.output(), "200", login[0]);
		String id = login[1].replaceFirst("(?s).*\"sessionId\"\\s*:\\s*\"([^\"]+)\".*", "$1");
		// the login page's script keeps the session in this cookie
		cookie = "MCAPISESSION=" + URLEncoder.encode("{\"id\":\"" + id + "\",\"userName\":\"/asu\",\"serverName\":\"testserver\"}", "UTF-8");
	}

	@AfterClass
	public static void stopConsole() throws Exception {
		if (mc != null) {
			mc.stop();
		}
		if (aac != null) {
			aac.stop();
		}
	}

	/** Returns the status, the body and the Location header of a call (redirects are not followed). */
	private static String[] call(String method, String path, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(mc.url(path)).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setRequestMethod(method);
		c.setReadTimeout(60000);
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", form.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
			try (OutputStream o = c.getOutputStream()) {
				o.write(form.getBytes(StandardCharsets.UTF_8));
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

	@Test(timeout = 120000)
	public void probe() throws Exception {
		for (String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get("/tmp/h9urls.txt"))) {
			String p = "/mc" + line.split(" ")[0];
			String[] r = call("GET", p, null);
			System.out.println("### " + p + " " + r[0] + " " + r[2] + " " + r[1].replaceAll("(?s)<nav>.*</nav>", "").replaceAll("\\s+", " ").substring(0, Math.min(300, r[1].length())));
		}
		System.out.println(mc.output());
	}
}
