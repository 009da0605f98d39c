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

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A URL trigger of the shipped flow service (conf/flowservice.ifx, its engine process below the
 * licence check by {@link ServerEngineAccepter}, so with the trigger manager): flow-ctrl registers
 * a project and a URL trigger ("regist url"), and a GET of the URL under the /flowexec context
 * (FlowExecByURLForOld, the service user in the shipped SUPPORT_USERS) runs the flow with the
 * request's parameter and answers with its output; a URL without a trigger answers 404.
 */
public class FlowExecByURLIT {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 300000)
	public void urlTriggerRunsTheFlow() throws Exception {
		File root = tmp.getRoot();
		File data = Install.newDataFolder(root);
		new File(data, "home/asu").mkdirs();
		int port = Framework.freePort();
		String ifx = Framework.shipped("flowservice.ifx").replaceFirst("(?s)<standalone .*?</standalone>", "")
				.replace("com.pelvonia.asteria.flowengine2.framework.FlowAccepter", ServerEngineAccepter.class.getName())
				.replace("<param name=\"REST_PORT\">:21381</param>", "<param name=\"REST_PORT\">:" + port + "</param>"
						+ "<param name=\"AAC\">INTERNAL</param><param name=\"components\">"
						+ "Start=com.pelvonia.asteria.flowlibrary2.component.control.StartComponent,"
						+ "End=com.pelvonia.asteria.flowlibrary2.component.control.EndComponent,"
						+ "Mapper=com.pelvonia.asteria.flowlibrary2.mapper.MapperComponent</param>")
				.replace("<param name=\"port\">21381</param>", "<param name=\"port\">" + port + "</param>");
		Files.writeString(new File(root, "Hello.xfp").toPath(), FlowRunner.project("Hello",
				FlowService.nameToTextFlow("<Property name=\"ReturnValue\">200</Property>")));
		Framework service = Framework.launch(data, "urlservice.ifx", ifx, System.getProperty("java.class.path"));
		try {
			String base = "http://127.0.0.1:" + port;
			long end = System.currentTimeMillis() + 120000;
			while (get(base + "/flow-rpc") < 0 && System.currentTimeMillis() < end) {
				Thread.sleep(500);
			}
			File script = tmp.newFile();
			Files.write(script.toPath(), List.of("regist project Hello.xfp", "regist url Hello Main /hello"));
			String printed = Install.run(120, null, List.of("-Duser.home=" + root), "com.pelvonia.asteria.flowengine2.client.command.FlowControl",
					"-host:127.0.0.1", "-port:" + port, "-user:/asu", "-script:" + script.getPath());
			StringBuilder body = new StringBuilder();
			int status = get(base + "/flowexec/hello?Name=World", body);
			String all = body + "\nflow-ctrl:\n" + printed + "\nservice:\n" + service.output();
			assertEquals(all, 200, status);
			assertEquals(all, "\"World\"", body.toString().trim());
			// a URL with no trigger answers 404 with the error page
			StringBuilder missing = new StringBuilder();
			assertEquals(all, 404, get(base + "/flowexec/nosuch", missing));
			assertTrue(missing.toString(), missing.toString().contains("Error 404 - Page not found"));
		} finally {
			service.stop();
		}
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
