/*
 * Writes a logconf document that sends category app at level info to the appender under test, with
 * a pattern layout. It loads the document with AConfigurator.configure, logs through a child
 * logger and reads the log file back. The After method shuts the LogManager down and resets its
 * repository, so no appender or category carries over into the next test.
 */
package com.pelvonia.log;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.pelvonia.asteria.log.AConfigurator;

/** Logging into a file through an appender that a logconf document configures, as the program does. */
public class FileLoggingTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void closeAppenders() {
		LogManager.shutdown();
		LogManager.getLoggerRepository().resetConfiguration();
	}

	File configure(String appender) throws Exception {
		File log = new File(tmp.getRoot(), "logs/app.log");
		// %-5p pads the level to five characters, so INFO is followed by one extra space before
		// the bracket, as the assertion expects. %n ends each line with the platform separator.
		String conf = "<logconf>\n"
				+ "<appender name=\"f\" class=\"" + appender + "\">"
				+ "<param name=\"File\" value=\"" + log.getAbsolutePath() + "\"/>"
				+ "<layout class=\"com.pelvonia.log.PatternLayout\"><param name=\"ConversionPattern\" value=\"%-5p [%c] %m%n\"/></layout>"
				+ "</appender>\n"
				+ "<category name=\"app\" priority=\"info\"><appender-ref ref=\"f\"/></category>\n"
				+ "</logconf>";
		File f = tmp.newFile("logconf.xml");
		Files.write(f.toPath(), conf.getBytes(StandardCharsets.UTF_8));
		AConfigurator.configure(f.getPath());
		return log;
	}

	@Test
	public void writesTheEventsOfItsLevelToAFile() throws Exception {
		File log = configure("com.pelvonia.log.FileAppender");
		// app.orders has no category of its own. It takes the info level and the appender of app,
		// so the debug call writes nothing.
		Logger logger = Logger.getLogger("app.orders");
		logger.debug("hidden");
		logger.info("started 日本");
		logger.error("failed", new IllegalStateException("boom"));
		// The file is read only after shutdown, so every event written is in it even if the
		// appender buffers.
		LogManager.shutdown();
		String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		// The logged exception's stack trace follows its message line, starting with the
		// exception's toString.
		assertTrue(text.startsWith("INFO  [app.orders] started 日本" + System.lineSeparator()
				+ "ERROR [app.orders] failed" + System.lineSeparator()
				+ "java.lang.IllegalStateException: boom"));
		assertFalse(text.contains("hidden"));
	}
}
