/*
 * Runs each maintenance tool through its main in a child JVM (run, with a 60 s limit) over folders
 * built in a fresh temporary folder per test, then checks what it printed and what it changed. The
 * tools are the installer's upgrade of a minimal older flowservice.ifx and flowservice.xconf, its
 * rewrite of a CRLF mclog.xconf, the Purge task against a local HttpServer peer of the flow
 * service's REST API, and the recovery viewer on a transaction file written through RecoveryFile.
 * Each test builds its own folders and needs no other test.
 */
package com.pelvonia.asteria.flowengine2.maintenance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvonia.asteria.connection.ConnectionFactory;
import com.pelvonia.asteria.connection.RDBConnection;
import com.pelvonia.asteria.connection.RDBConnectionEntry;
import com.pelvonia.asteria.connection.SystemConnectionManager;
import com.pelvonia.asteria.connection.xa.XADataSourceManager;
import com.pelvonia.asteria.connection.xa.XidImpl;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.transaction.RecoveryFile;
import com.pelvonia.asteria.flowengine2.transaction.XAConnectionTransaction;
import com.pelvonia.asteria.testutil.FlowRunner;
import com.pelvonia.asteria.testutil.Install;
import com.pelvonia.asteria.util.uuid.UUID;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The server's maintenance tools from their mains on folders the test makes: the installer's
 * version upgrade of an older install's settings, the purge of old log files with its
 * check-point purge request to the flow service, and the recovery viewer of in-doubt transactions.
 */
public class MaintenanceToolsIT {
	/**
	 * A new folder per test, so install folders and log files do not carry over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String run(String mainClass, String... args) throws Exception {
		return Install.run(60, null, List.of(), mainClass, args);
	}

	@Test
	public void installerUpgradeAddsTheNewProcessesContextsAndSettings() throws Exception {
		// An older install with only the engine process and an Admin-HTTPD holding /flow-rpc, so
		// every addition the upgrade makes shows up.
		File home = tmp.newFolder("install");
		File conf = new File(home, "services/flowservice/conf");
		conf.mkdirs();
		File ifx = new File(conf, "flowservice.ifx");
		Files.writeString(ifx.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<framework xmlns=\"http://www.pelvonia.com/asteria/framework\"><processes watchinterval=\"2000\">\n"
				+ " <process id=\"FlowService-Engine\" timeout=\"0\" queuesize=\"64\">\n"
				+ "  <accepter class=\"com.pelvonia.asteria.flowengine2.framework.FlowAccepter\" pool=\"1\" max=\"1\"/>\n"
				+ "  <worker class=\"com.pelvonia.asteria.flowengine2.framework.FlowWorker\" pool=\"4\" max=\"16\" add=\"1\"/>\n"
				+ " </process>\n"
				+ " <process id=\"Admin-HTTPD\" timeout=\"0\" queuesize=\"64\">\n"
				+ "  <accepter class=\"com.pelvonia.asteria.net.SocketAccepter\" pool=\"1\" max=\"1\"><param name=\"port\">21381</param></accepter>\n"
				+ "  <worker class=\"com.pelvonia.asteria.net.http.HttpWorker\" pool=\"4\" max=\"16\" add=\"1\"><param name=\"config\">\n"
				+ "   <context path=\"/flow-rpc\" class=\"com.pelvonia.asteria.flowengine2.thinserver.FlowRPCServlet\"/>\n"
				+ "  </param></worker>\n"
				+ " </process>\n"
				+ "</processes></framework>\n");
		File xconf = new File(conf, "flowservice.xconf");
		// One customised setting, stored in the XML properties format, to check that it survives
		// the upgrade.
		Properties old = new Properties();
		old.setProperty("CheckPointDefaultMaxRetryCount", "9");
		try (var out = Files.newOutputStream(xconf.toPath())) {
			old.storeToXML(out, null);
		}

		// The installer's upgrade takes the install folder as its only argument and prints each
		// step it applies.
		String printed = run("com.pelvonia.asteria.flowengine2.upgrade.VersionUpgradeManagerForInstaller", home.getPath());
		for (String step : new String[] {"Add FlowService-Engine-HighPriority", "Add FlowService-Engine-Parallel",
				"Add /flow-rest to Admin-HTTPD", "Add /api to Admin-HTTPD", "Add /favicon.ico to Admin-HTTPD"}) {
			assertTrue(printed, printed.contains(step));
		}
		String upgraded = Files.readString(ifx.toPath());
		// The high-priority process names its queue through the REQUEST_QUEUE_NAME parameter that
		// ServerEngineAccepter reads.
		assertTrue(upgraded, upgraded.contains("<param name=\"REQUEST_QUEUE_NAME\">HIGH_PRIORITY</param>"));
		assertTrue(upgraded, upgraded.contains("class=\"com.pelvonia.asteria.flowengine2.parallel.ParallelFlowWorker\""));
		// /flow-rest must come after the existing /flow-rpc; if it were missing, indexOf would
		// give -1 and the check would fail.
		assertTrue(upgraded, upgraded.indexOf("path=\"/flow-rpc\"") < upgraded.indexOf("path=\"/flow-rest\""));
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(xconf)) {
			props.loadFromXML(in);
		}
		// The old value 9 is kept, while the settings that were absent get their defaults.
		assertEquals("9", props.getProperty("CheckPointDefaultMaxRetryCount"));
		assertEquals("3600", props.getProperty("CheckPointDefaultRetryInterval"));
		assertEquals("10", props.getProperty("service.heartbeat.interval"));
		// the settings files of the other services are not in this install: each task says so
		assertTrue(printed, printed.contains("java.io.FileNotFoundException: " + new File(home, "conf/ashttpd.xconf").getPath()));

		// a second run finds nothing left to add
		printed = run("com.pelvonia.asteria.flowengine2.upgrade.VersionUpgradeManagerForInstaller", home.getPath());
		// The second run over the upgraded files applies no Add step.
		assertFalse(printed, printed.contains("Add "));
	}

	/** The upgrade rewrites an mclog.xconf that comes out shorter (CRLF lines, as on Windows) with none of the old text left. */
	@Test
	public void installerUpgradeRewritesMclogXconfWhole() throws Exception {
		File home = tmp.newFolder("mclog");
		File mclog = new File(home, "conf/mclog.xconf");
		mclog.getParentFile().mkdirs();
		String category = "  <category name=\"org.apache\" appender=\"DAILY\" priority=\"fatal\"/>";
		// Three lines ending in CRLF. The rewrite writes LF, so the new text is three characters
		// shorter.
		Files.writeString(mclog.toPath(), "<logconf>\r\n" + category + "\r\n</logconf>\r\n");
		run("com.pelvonia.asteria.flowengine2.upgrade.VersionUpgradeManagerForInstaller", home.getPath());
		// Comparing the whole file catches any tail of the longer original left behind.
		assertEquals("<logconf>\n" + category + "\n</logconf>\n", Files.readString(mclog.toPath()));
	}

	@Test
	public void purgeDeletesOldLogFilesAndAsksTheFlowServiceToPurgeCheckPoints() throws Exception {
		File logs = tmp.newFolder("log");
		File old = new File(logs, "flowservice-old.log");
		File recent = new File(logs, "flowservice-recent.log");
		File oldOther = new File(logs, "notes-old.txt");
		// Three files with the same content: an old .log, a recent .log, and an old file that the
		// fileset's *.log pattern does not match.
		for (File f : new File[] {old, recent, oldOther}) {
			Files.writeString(f.toPath(), "log line");
		}
		// 40 days is 3,456,000,000 ms, past the int range, hence the long literal 40L; both old
		// files then lie beyond daysBefore=30.
		long fortyDaysAgo = System.currentTimeMillis() - 40L * 24 * 3600 * 1000;
		// setLastModified reports failure by returning false, which would void the age check.
		assertTrue(old.setLastModified(fortyDaysAgo) && oldOther.setLastModified(fortyDaysAgo));

		// the flow service's REST API as a peer that records the purge request
		List<String> requests = new ArrayList<>();
		// Binds to loopback on port 0 for any free port; the build file below takes that port from
		// getAddress.
		HttpServer peer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		peer.createContext("/", exchange -> {
			// The handler runs on the server's thread, so additions to the list are guarded.
			synchronized (requests) {
				requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
			}
			byte[] reply = "{\"result\":null}".getBytes(StandardCharsets.UTF_8); // a void call's reply
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			// The reply length is known in advance, so it is sent as a fixed Content-Length before
			// the body is written.
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		peer.start();
		String printed;
		try {
			File build = tmp.newFile("maintenance.xml");
			// A build file with one purge target: *.log files in logs older than 30 days, plus a
			// 7-day check-point purge sent to the peer's URL.
			Files.writeString(build.toPath(), "<project name=\"maintenance\" default=\"purge\">\n"
					+ " <taskdef name=\"purge\" classname=\"com.pelvonia.asteria.flowengine2.maintenance.Purge\"/>\n"
					+ " <target name=\"purge\">\n"
					+ "  <purge daysBefore=\"30\" checkPointDaysBefore=\"7\" verbose=\"true\" url=\"http://127.0.0.1:"
					+ peer.getAddress().getPort() + "\">\n"
					+ "   <fileset dir=\"" + logs.getPath() + "\" includes=\"*.log\"/>\n"
					+ "  </purge>\n"
					+ " </target>\n"
					+ "</project>\n");
			printed = run("com.pelvonia.asteria.flowengine2.maintenance.Purge", build.getPath(), "purge", "info");
		} finally {
			// Stopped in finally, so the port is freed even when the run throws.
			peer.stop(0);
		}
		assertFalse(printed, old.exists());
		assertTrue(printed, recent.exists() && oldOther.exists());
		// Only old matches both the pattern and the age, so exactly one file is purged.
		assertTrue(printed, printed.contains("Deleted: " + old.getPath()) && printed.contains("1 file(s) purged"));

		// The expected cut-off is local midnight today, 7 days back. For example, a run at 15:20
		// on day D gives 00:00:00.000 of day D − 7, sent as epoch milliseconds.
		Calendar cut = Calendar.getInstance();
		cut.set(Calendar.HOUR_OF_DAY, 0);
		cut.set(Calendar.MINUTE, 0);
		cut.set(Calendar.SECOND, 0);
		cut.set(Calendar.MILLISECOND, 0);
		cut.add(Calendar.DATE, -7);
		assertFalse(printed, printed.contains("Exception"));
		// Exactly one request is allowed, a DELETE carrying that cut-off as daysBefore; any extra
		// or different call fails the equality.
		assertEquals(printed, List.of("DELETE /rest/flow/purgeRequests?daysBefore=" + cut.getTimeInMillis()), requests);
	}

	@Test(timeout = 120000)
	public void recoveryViewerShowsAnInDoubtTransactionAndWhatRecoveryWillDo() throws Exception {
		File dir = tmp.newFolder("transaction");
		// Starts with an empty folder: the viewer reports that it has no files and ends.
		assertTrue(run("com.pelvonia.asteria.flowengine2.transaction.RecoveryAction", dir.getPath()).contains("No transaction files."));

		// a transaction file as the engine's transaction coordinator writes it for an XA connection
		// branch that was prepared when the engine stopped
		FlowRunner.start();
		// The XADataSourceManager instance is replaced here and the previous one is put back in
		// the finally block below.
		XADataSourceManager previous = XADataSourceManager.getInstance();
		XADataSourceManager.setInstance(new XADataSourceManager());
		ConnectionFactory factory = FlowEngine.getConnectionManager().getConnectionFactory();
		File defs = tmp.newFolder("connections");
		// A connection manager over an empty definitions folder, given the one XA entry below
		// through setConnectionEntry.
		SystemConnectionManager manager = new SystemConnectionManager(defs, factory);
		manager.init(7200, 0, 0);
		RDBConnectionEntry entry = new RDBConnectionEntry("orders-xa");
		entry.setValue(RDBConnectionEntry.PROP_DRIVER, "org.postgresql.Driver");
		entry.setValue(RDBConnectionEntry.PROP_URL, "jdbc:postgresql://127.0.0.1:5432/asteria");
		entry.setValue(RDBConnectionEntry.PROP_USERNAME, "asteria");
		entry.setValue(RDBConnectionEntry.PROP_PASSWORD, "asteria");
		entry.setValue(RDBConnectionEntry.PROP_XA, "true");
		manager.setConnectionEntry(entry);
		// The transaction id names the file (tid + .tx) and its branch, which is branch 1 of that
		// id.
		String tid = new UUID().toString("");
		XidImpl branch = new XidImpl(tid).createBranchXid(1);
		try {
			RDBConnection con = (RDBConnection) manager.getConnection(RDBConnectionEntry.TYPE, "orders-xa");
			try {
				// The file records user /asu and flow Orders.Main, which the viewer prints.
				RecoveryFile file = new RecoveryFile(new File(dir, tid + ".tx"), "/asu", "Orders.Main", tid);
				file.addTransaction(new XAConnectionTransaction("/asu", con), branch, false);
				// The file is started, prepared, given the branch's status and closed with no
				// commit; the viewer reads this state as PREPARED with Rollback as its action.
				file.start(true);
				file.prepareStart();
				file.setStatus(branch, true);
				file.close();
			} finally {
				// The connection goes back to the manager even when writing the file fails.
				manager.putConnection(con);
			}
		} finally {
			// term runs before the previous XADataSourceManager is restored.
			manager.term();
			XADataSourceManager.setInstance(previous);
		}
		// The same folder now holds one transaction file.
		String printed = run("com.pelvonia.asteria.flowengine2.transaction.RecoveryAction", dir.getPath());
		assertTrue(printed, printed.contains("User: /asu\nFlow: Orders.Main\n"));
		assertTrue(printed, printed.contains("File: " + tid + ".tx\n"));
		assertTrue(printed, printed.contains("Data:\n\torders-xa: PREPARED\n"));
		assertTrue(printed, printed.contains("Action: Rollback"));
	}
}
