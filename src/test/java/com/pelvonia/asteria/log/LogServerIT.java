package com.pelvonia.asteria.log;

import static org.junit.Assert.assertTrue;

import com.pelvonia.asteria.testutil.Framework;
import com.pelvonia.asteria.testutil.Install;
import com.pelvonia.log.net.SocketAppender;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The log server (log.Main, port 29898 by default) listens on the logserver port of asmon.xconf and
 * writes a record a client sends over it.
 */
public class LogServerIT {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void receivesALogRecordOverItsPort() throws Exception {
		File data = Install.newDataFolder(tmp.getRoot());
		int port = Framework.freePort();
		new File(data, "system/conf").mkdirs();
		Files.write(new File(data, "system/conf/asmon.xconf").toPath(), Framework.shipped("asmon.xconf")
				.replace("port=\"29898\"", "port=\"" + port + "\"").getBytes(StandardCharsets.UTF_8));
		AtomicReference<String> output = new AtomicReference<>("");
		Thread server = new Thread(() -> {
			try {
				output.set(Install.run(60, "record over the wire",
						Collections.singletonList("-Dasteria.data.home=" + data.getPath()),
						"com.pelvonia.asteria.log.Main"));
			} catch (Exception e) {
				output.set(e.toString());
			}
		});
		server.start();

		long end = System.currentTimeMillis() + 30000;
		boolean up = false;
		while (!up && System.currentTimeMillis() < end) {
			try (Socket s = new Socket("localhost", port)) {
				up = true;
			} catch (java.io.IOException e) {
				Thread.sleep(300);
			}
		}
		assertTrue("the log server did not open its port", up);

		SocketAppender appender = new SocketAppender();
		appender.setRemoteHost("localhost");
		appender.setPort(port);
		appender.activateOptions();
		com.pelvonia.log.Logger logger = com.pelvonia.log.Logger.getLogger("svc.client");
		// the logging settings are JVM-wide: tests before this one may have raised the level
		logger.setLevel(com.pelvonia.log.Level.INFO);
		logger.addAppender(appender);
		logger.info("record over the wire");
		appender.close();
		logger.removeAppender(appender);

		server.join(70000);
		String out = output.get();
		assertTrue(out, out.contains("record over the wire"));
		String log = new String(Files.readAllBytes(new File(data, "log/asmon.log").toPath()), StandardCharsets.UTF_8);
		// the record carries the sending program's id (empty here, unless a test before named it)
		assertTrue(log, log.matches("(?s).*INFO  \\[[^,]*,client,main\\] record over the wire.*"));
	}
}
