/*
 * Runs framework.Main with httpd.ifx in a separate JVM, using the install's lib jars and a fresh
 * data folder, and talks to it on port 21380. Both tests poll until the server answers, the
 * process exits or 60 seconds pass. They show the captured process output when an assertion fails.
 */
package com.pelvonia.asteria.net.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvonia.asteria.testutil.Install;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The HTTP server of conf/httpd.ifx, started under framework.Main, serves a file of its docBase. */
public class HttpdIT {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void servesAStaticFileThenShutsDown() throws Exception {
		File data = Install.newDataFolder(tmp.getRoot());
		// httpd.ifx: <default path="/" docBase="datahomePath" docRoot="htdocs"/> on port 21380
		File htdocs = new File(data, "htdocs");
		htdocs.mkdirs();
		Files.write(new File(htdocs, "hello.txt").toPath(), "hello from the site".getBytes(StandardCharsets.UTF_8));

		// Standard output and error go together into out.txt, so the program's messages can be
		// read back after the poll.
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", new File(Install.HOME, "lib").getPath() + File.separator + "*",
				"com.pelvonia.asteria.framework.Main", "-console", "httpd.ifx", Install.HOME.getPath(), data.getPath())
				.redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "out.txt")).start();
		try {
			String body = null;
			int status = 0;
			long end = System.currentTimeMillis() + 60000;
			// A process that has exited ends the wait at once, so its output explains the failure
			// instead of a 60-second timeout.
			while (body == null && System.currentTimeMillis() < end && process.isAlive()) {
				try {
					HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:21380/hello.txt").openConnection();
					c.setConnectTimeout(2000);
					c.setReadTimeout(5000);
					status = c.getResponseCode();
					try (InputStream in = c.getInputStream()) {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						in.transferTo(out);
						body = out.toString(StandardCharsets.UTF_8);
					}
				} catch (java.net.ConnectException e) {
					// Only a refused connection counts as not up yet. Any other IOException leaves
					// the loop and fails the test, such as the one HttpURLConnection's
					// getInputStream throws for an error status.
					Thread.sleep(500);
				}
			}
			String out = new String(Files.readAllBytes(new File(tmp.getRoot(), "out.txt").toPath()), StandardCharsets.UTF_8);
			// If the loop gave up, status is still 0 and body null, so these checks fail with the
			// output as message.
			assertEquals(out, 200, status);
			assertEquals(out, "hello from the site", body);

			// the console command stops the processes and the program
			try (OutputStream in = process.getOutputStream()) {
				in.write("shutdown\n".getBytes(StandardCharsets.UTF_8));
			}
			assertTrue("still running after shutdown", process.waitFor(30, TimeUnit.SECONDS));
		} finally {
			if (process.isAlive()) {
				process.destroyForcibly();
			}
		}
	}

	@Test
	public void listensOnlyOnItsBindAddress() throws Exception {
		File data = Install.newDataFolder(tmp.getRoot());
		File conf = new File(data, "system/conf");
		conf.mkdirs();
		// Reads the shipped httpd.ifx from the classpath and inserts a bindaddr param right after
		// the port's closing tag. If that text is absent, the file is written unchanged and the
		// refusal check fails.
		String ifx = new String(getClass().getResourceAsStream("/com/pelvonia/asteria/iframework/res/conf/httpd.ifx").readAllBytes(),
				StandardCharsets.UTF_8).replace("21380</param>", "21380</param><param name=\"bindaddr\">127.0.0.1</param>");
		// The edited copy goes into the data folder's system/conf under the same name the process
		// is started with.
		Files.write(new File(conf, "httpd.ifx").toPath(), ifx.getBytes(StandardCharsets.UTF_8));

		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", new File(Install.HOME, "lib").getPath() + File.separator + "*",
				"com.pelvonia.asteria.framework.Main", "-console", "httpd.ifx", Install.HOME.getPath(), data.getPath())
				.redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "out.txt")).start();
		try {
			boolean up = false;
			long end = System.currentTimeMillis() + 60000;
			while (!up && System.currentTimeMillis() < end && process.isAlive()) {
				try (Socket s = new Socket("127.0.0.1", 21380)) {
					up = true;
				} catch (ConnectException e) {
					Thread.sleep(500);
				}
			}
			assertTrue(new String(Files.readAllBytes(new File(tmp.getRoot(), "out.txt").toPath()), StandardCharsets.UTF_8), up);
			// another loopback address of this machine is not the bind address
			try (Socket s = new Socket("127.0.0.2", 21380)) {
				fail("accepted on 127.0.0.2 with bindaddr 127.0.0.1");
			} catch (ConnectException e) {
				// refused
			}
		} finally {
			// No shutdown command is sent here, so the process is always killed and then awaited.
			process.destroyForcibly();
			process.waitFor(30, TimeUnit.SECONDS);
		}
	}
}
