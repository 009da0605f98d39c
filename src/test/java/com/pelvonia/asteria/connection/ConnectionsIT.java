/*
 * Integration tests for connection entries against real servers. Most tests go through define,
 * which saves entries with one SystemConnectionManager into a fresh folder and returns a second,
 * pooling manager that loaded them back. They then open relational, XA, SMTP with POP3, FTP and
 * HTTP connections, send real traffic and check the pool's reuse and the results. Two tests
 * instead share one flow service process, launched on first use by service() on a data folder
 * seeded with an old-form connections file and a log setting. They drive that process by
 * registering and running small projects through flow-ctrl. The engine starts once for the class,
 * before any test.
 */
package com.pelvonia.asteria.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvonia.asteria.connection.oauth.cdata.CDataOAuthUtil;
import com.pelvonia.asteria.connection.xa.XADataSourceManager;
import com.pelvonia.asteria.connection.xa.XidImpl;
import com.elrorio.FtpPeer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.framework.ServerEngineAccepter;
import com.pelvonia.asteria.httpclient.HttpMethod;
import com.pelvonia.asteria.httpclient.HttpRequest;
import com.pelvonia.asteria.httpclient.HttpResponse;
import com.pelvonia.asteria.util.inet.email.EmailMessage;
import com.pelvonia.asteria.util.Encrypt;
import com.pelvonia.asteria.util.inet.email.pop.Pop;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpServer;
import com.pelvonia.asteria.testutil.FlowRunner;
import com.pelvonia.asteria.testutil.FlowService;
import com.pelvonia.asteria.testutil.Framework;
import com.pelvonia.asteria.testutil.Install;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Connections defined as the program defines them: entries saved by a connection manager into
 * its folder's definition file, read back by a new manager over that folder (with the connection
 * types the engine registers from the component jar) and opened through its pool; and the flow
 * service's own connections: an old-form connections file that it converts at its start, and a log
 * setting that a project names.
 */
public class ConnectionsIT {
	/**
	 * Fixed loopback URLs: these tests expect MariaDB and PostgreSQL already running on their
	 * usual local ports, with the database and credentials the entries below use.
	 */
	private static final String MARIADB = "jdbc:mariadb://127.0.0.1:3306/asteria";
	private static final String POSTGRES = "jdbc:postgresql://127.0.0.1:5432/asteria";

	/**
	 * Per-test folder; each define call takes a new subfolder from it, so managers never share a
	 * definition file.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Class-wide folder holding the shared flow service's data folder and the project files
	 * registered with it.
	 */
	@ClassRule
	public static TemporaryFolder serviceRoot = new TemporaryFolder();

	/**
	 * Created on first use by service() and shared by the tests that need it; it stays null
	 * otherwise, which stopService checks.
	 */
	private static Framework service;
	/**
	 * Port the flow service takes control commands on, picked once at launch and used by
	 * registAndExec.
	 */
	private static int servicePort;

	@BeforeClass
	public static void startEngine() throws Exception {
		// Starts the engine once for the class; define then takes the connection factory from
		// FlowEngine's connection manager.
		FlowRunner.start();
	}

	@AfterClass
	public static void stopService() throws Exception {
		// If no test called service(), the field is still null and there is no process to stop.
		if (service != null) {
			service.stop();
		}
	}

	private static void write(File file, String text) throws Exception {
		// Creates any missing parent folders and prepends the XML declaration; Files.writeString
		// writes UTF-8, matching the declared encoding.
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + text);
	}

	/**
	 * The shipped flow service on the install's class path, its engine process below the licence
	 * check ({@link ServerEngineAccepter}: the ServerEngine), started once for the tests below on a
	 * data folder with an old-form connections file (conf/oldconnections, no definitions namespace)
	 * and a log setting (conf/connections/logconnection.xconf).
	 */
	private static synchronized Framework service() throws Exception {
		// Synchronized and cached: the first caller pays for the launch, and later tests reuse the
		// same process and data folder.
		if (service != null) {
			return service;
		}
		File data = Install.newDataFolder(serviceRoot.getRoot());
		new File(data, "home/asu").mkdirs();
		File conf = new File(data, "system/conf");
		// Old-form file, with no definitions namespace on the root element and the password made
		// by Encrypt.encryptText from the two given strings; the first test expects the service to
		// convert it at start.
		write(new File(conf, "oldconnections/asconnections.xconf"), "<Definition><Struct type=\"RDBConnection\" name=\"legacy-pg\">"
				+ "<Property name=\"driver\">org.postgresql.Driver</Property><Property name=\"url\">" + POSTGRES + "</Property>"
				+ "<Property name=\"username\">asteria</Property><Property name=\"password\">" + Encrypt.encryptText("asteria", "legacy-pg")
				+ "</Property></Struct></Definition>\n");
		// New-form log setting, namespace included, whose appender parameter names
		// log/legacy-project.log; the log test expects that file under the data folder.
		write(new File(conf, "connections/logconnection.xconf"), "<Definition xmlns=\"http://www.pelvonia.com/asteria/definitions\">"
				+ "<Struct type=\"LogSetting\" name=\"legacy\"><Property name=\"appender\">com.pelvonia.log.FileAppender</Property>"
				+ "<Property name=\"appenderParam\" type=\"param\"><Param name=\"File\">log/legacy-project.log</Param></Property>"
				+ "<Property name=\"layout1\">%m%n</Property></Struct></Definition>\n");
		servicePort = Framework.freePort();
		// The shipped service configuration on two free ports, with AAC set to INTERNAL and only
		// four components, Start, End, RDB(Get) and Log, which are all the parts the test projects
		// use.
		String ifx = FlowService.shipped(servicePort, Framework.freePort(), "<param name=\"AAC\">INTERNAL</param><param name=\"components\">"
				+ "Start=com.pelvonia.asteria.flowlibrary2.component.control.StartComponent,"
				+ "End=com.pelvonia.asteria.flowlibrary2.component.control.EndComponent,"
				+ "RDB(Get)=com.pelvonia.asteria.flowlibrary2.component.storage.RDBGetComponent,"
				+ "Log=com.pelvonia.asteria.flowlibrary2.component.system.LogComponent</param>");
		service = Framework.launch(data, "legacyservice.ifx", ifx, Install.withTests());
		long end = System.currentTimeMillis() + 120000;
		// Waits up to two minutes for the startup message, and stops waiting if the process exits;
		// either way the service is returned, and a failed start then shows up in a test's
		// assertion message.
		while (!service.output().contains("All processes have started.") && service.isAlive() && System.currentTimeMillis() < end) {
			Thread.sleep(500);
		}
		return service;
	}

	/** Registers the project (its xfp text given) with flow-ctrl and runs its flow Main; what flow-ctrl printed. */
	private static String registAndExec(String project, String xfp) throws Exception {
		File root = serviceRoot.getRoot();
		// The project file goes into the same root that is passed to the control run, so the
		// regist command can name it relatively.
		Files.writeString(new File(root, project + ".xfp").toPath(), xfp);
		// Two commands in one control run, register and then execute flow Main; the service's
		// output is appended so assertion messages also show errors on the service side.
		return FlowService.control(root, servicePort, "/asu", null, "regist project " + project + ".xfp", "exec " + project + " Main")
				+ "\nservice:\n" + service.output();
	}

	/** The service converts the old file at its start and reads the result: a flow queries PostgreSQL through its entry. */
	@Test(timeout = 300000)
	public void oldConnectionsFileIsConvertedAtTheServiceStart() throws Exception {
		// Launches the shared service on first use; the conversion under test takes place during
		// that start.
		service();
		// The one-component flow queries through the legacy-pg entry defined only in the old file;
		// the query prefixes pg- to the current database name, so the expected text appears only
		// if the query ran on PostgreSQL.
		String printed = registAndExec("Legacy", FlowRunner.project("Legacy", FlowRunner.chain("Main", "",
				"<Component parts=\"RDB(Get)\"><Property name=\"Connection\">legacy-pg</Property>"
						+ "<Property name=\"SQL\">select 'pg-' || current_database() as name</Property>"
						+ FlowRunner.output("Record", "name:String") + "</Component>\n")));
		assertTrue(printed, printed.contains("pg-asteria"));
		// After converting, the service is expected to keep the original file with an .org suffix.
		assertTrue(new File(serviceRoot.getRoot(), "data/system/conf/oldconnections/asconnections.xconf.org").exists());
	}

	/** A project whose LogName names the log setting writes its flows' log records into that setting's file. */
	@Test(timeout = 300000)
	public void projectLogSettingWritesItsOwnLogFile() throws Exception {
		service();
		// LogName set at project level names the legacy log setting, so the Log component's
		// message should land in that setting's file.
		String printed = registAndExec("Logged", FlowRunner.project("Logged", " <Property name=\"LogName\">legacy</Property>\n"
				+ FlowRunner.chain("Main", "", "<Component parts=\"Log\"><Property name=\"Message\">written by Logged</Property></Component>\n")));
		File log = new File(serviceRoot.getRoot(), "data/log/legacy-project.log");
		// The flow-ctrl and service output is the failure message, showing why the file is missing
		// or lacks the line.
		assertTrue(printed, log.exists() && Files.readString(log.toPath()).contains("written by Logged"));
	}

	/** The OAuth authorization URL of a CData SharePoint connection asks for its scope, as its own metadata says. */
	@Test
	public void cdataSharePointHasItsOwnOAuthMetadata() {
		// The metadata for the named connection type must list exactly one authorization URL
		// parameter, Scope.
		assertArrayEquals(new String[] {"Scope"},
				CDataOAuthUtil.getCDataConnectionMetadata("CDataSharePointConnection").getParametersForOAuthAuthorizationUrl());
	}

	/** Saves the entries with one manager, then returns a new pooling manager that read them from the file. */
	private SystemConnectionManager define(ConnectionEntry... entries) throws Exception {
		// A fresh folder per call, so the file-count check below sees only this call's
		// definitions.
		File dir = tmp.newFolder();
		ConnectionFactory factory = FlowEngine.getConnectionManager().getConnectionFactory();
		SystemConnectionManager writer = new SystemConnectionManager(dir, factory);
		// The writer and the reader differ only in the second init argument: 0 for the writer and
		// 5 for the manager that is returned.
		writer.init(7200, 0, 0);
		for (ConnectionEntry e : entries) {
			// Each call saves the entry into the folder's definition file, which is all the second
			// manager has to read from.
			writer.setConnectionEntry(e);
		}
		SystemConnectionManager manager = new SystemConnectionManager(dir, factory);
		manager.init(7200, 5, 0);
		// Entries of every type given end up in one definition file in the folder.
		assertEquals(1, manager.getDefinitionFileCount());
		return manager;
	}

	/**
	 * The user name is the same for every entry and only the password varies, which lets the
	 * wrong-password test reuse this helper.
	 */
	private static RDBConnectionEntry rdb(String name, String driver, String url, String password, boolean xa) {
		RDBConnectionEntry e = new RDBConnectionEntry(name);
		e.setValue(RDBConnectionEntry.PROP_DRIVER, driver);
		e.setValue(RDBConnectionEntry.PROP_URL, url);
		e.setValue(RDBConnectionEntry.PROP_USERNAME, "asteria");
		e.setValue(RDBConnectionEntry.PROP_PASSWORD, password);
		if (xa) {
			// Left unset rather than set to false when xa is off, so plain entries keep the
			// entry's default.
			e.setValue(RDBConnectionEntry.PROP_XA, "true");
		}
		return e;
	}

	/**
	 * Runs the statements in order on one Statement and then closes it; a failing statement throws
	 * and skips the rest.
	 */
	private static void sql(java.sql.Connection con, String... statements) throws Exception {
		try (Statement st = con.createStatement()) {
			for (String s : statements) {
				st.execute(s);
			}
		}
	}

	/**
	 * Formats each row as id, colon, name and a newline: rows (1,'one') and (2,'two') give 1:one
	 * and 2:two on two lines. An empty table gives an empty string, which the XA test checks for.
	 */
	private static String rows(java.sql.Connection con, String query) throws Exception {
		StringBuilder sb = new StringBuilder();
		try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(query)) {
			while (rs.next()) {
				sb.append(rs.getInt(1)).append(':').append(rs.getString(2)).append('\n');
			}
		}
		return sb.toString();
	}

	@Test(timeout = 60000)
	public void rdbEntriesQueryMariaDbAndPostgresThroughThePool() throws Exception {
		SystemConnectionManager manager = define(
				rdb("maria", "org.mariadb.jdbc.Driver", MARIADB, "asteria", false),
				rdb("pg", "org.postgresql.Driver", POSTGRES, "asteria", false));
		try {
			for (String name : new String[] {"maria", "pg"}) {
				// Both databases take the same steps, and the table is dropped first so a leftover
				// from an earlier run cannot fail CREATE.
				RDBConnection con = (RDBConnection) manager.getConnection(RDBConnectionEntry.TYPE, name);
				java.sql.Connection jdbc = con.getConnection();
				// Auto-commit makes the table and the inserted rows visible without an explicit
				// commit.
				jdbc.setAutoCommit(true);
				sql(jdbc, "DROP TABLE IF EXISTS conn_rows", "CREATE TABLE conn_rows (id INT, name VARCHAR(20))",
						"INSERT INTO conn_rows VALUES (1, 'one'), (2, 'two')");
				// Returns the connection to the pool; the next get for the same name must hand
				// back this very object, which assertSame checks by identity.
				manager.putConnection(con);
				// the pool hands the same open connection back
				RDBConnection again = (RDBConnection) manager.getConnection(RDBConnectionEntry.TYPE, name);
				assertSame(name, con, again);
				// Queried on the pooled connection, to show it is still open and sees the rows
				// inserted before it was returned.
				assertEquals(name, "1:one\n2:two\n", rows(again.getConnection(), "SELECT id, name FROM conn_rows ORDER BY id"));
				sql(again.getConnection(), "DROP TABLE conn_rows");
				manager.putConnection(again);
			}
		} finally {
			// term runs even after a failed assertion.
			manager.term();
		}
	}

	@Test(timeout = 60000)
	public void xaConnectionTakesPartInTwoPhaseCommit() throws Exception {
		// the XA data source factory of each driver, from the shipped xafactory.properties as the server engine reads it
		XADataSourceManager previous = XADataSourceManager.getInstance();
		// Installs a fresh manager for this test and restores the previous one in finally, so the
		// rest of the JVM keeps its instance.
		XADataSourceManager.setInstance(new XADataSourceManager());
		try {
			// Each driver gets a pair of entries on the same database: xa carries the transaction,
			// and plain is a separate session that watches it.
			for (String[] db : new String[][] {{"org.postgresql.Driver", POSTGRES}, {"org.mariadb.jdbc.Driver", MARIADB}}) {
				SystemConnectionManager manager = define(rdb("xa", db[0], db[1], "asteria", true), rdb("plain", db[0], db[1], "asteria", false));
				try {
					RDBConnection plain = (RDBConnection) manager.getConnection(RDBConnectionEntry.TYPE, "plain");
					// The plain session auto-commits, so its table exists before the XA branch
					// starts, and its reads see only committed data.
					plain.getConnection().setAutoCommit(true);
					sql(plain.getConnection(), "DROP TABLE IF EXISTS conn_xa", "CREATE TABLE conn_xa (id INT, name VARCHAR(20))");

					RDBConnection xa = (RDBConnection) manager.getConnection(RDBConnectionEntry.TYPE, "xa");
					assertTrue(xa.getEntry().isXA());
					XAResource res = xa.getXAResource();
					// A new transaction id for this branch, used in start, end, prepare and commit
					// order. Prepare would return XA_RDONLY for a branch that wrote nothing, so
					// the insert is what makes XA_OK the expected vote.
					Xid xid = new XidImpl();
					res.start(xid, XAResource.TMNOFLAGS);
					sql(xa.getConnection(), "INSERT INTO conn_xa VALUES (7, 'seven')");
					res.end(xid, XAResource.TMSUCCESS);
					assertEquals(XAResource.XA_OK, res.prepare(xid));
					// prepared, not yet committed: another session does not see the row
					assertEquals(db[0], "", rows(plain.getConnection(), "SELECT id, name FROM conn_xa"));
					// The one-phase flag is false because prepare has already run; afterwards the
					// plain session sees the row as 7:seven.
					res.commit(xid, false);
					assertEquals(db[0], "7:seven\n", rows(plain.getConnection(), "SELECT id, name FROM conn_xa"));
					sql(plain.getConnection(), "DROP TABLE conn_xa");
					// Both connections go back to the pool before term runs in finally for this
					// database.
					manager.putConnection(xa);
					manager.putConnection(plain);
				} finally {
					manager.term();
				}
			}
		} finally {
			// Restores the earlier instance even when a database step fails.
			XADataSourceManager.setInstance(previous);
		}
	}

	/** The local PostgreSQL trusts local users whatever password they give, so MariaDB shows it. */
	@Test(timeout = 60000)
	public void wrongPasswordGivesConnectionException() throws Exception {
		SystemConnectionManager manager = define(rdb("bad", "org.mariadb.jdbc.Driver", MARIADB, "not-the-password", false));
		try {
			// The entry differs from the working ones only in its password; getConnection must
			// throw ConnectionException with the server's Access denied text.
			manager.getConnection(RDBConnectionEntry.TYPE, "bad");
			fail("connected with a wrong password");
		} catch (ConnectionException e) {
			assertNotNull(e.getMessage());
			assertTrue(e.getMessage(), e.getMessage().contains("Access denied"));
		} finally {
			manager.term();
		}
	}

	/**
	 * Sets properties from alternating name and value arguments: entry(e, "host", "h", "port",
	 * "25") sets host, then port. An odd count fails on the last name with an index error.
	 */
	private static <T extends ConnectionEntry> T entry(T e, String... props) {
		for (int i = 0; i < props.length; i += 2) {
			e.setValue(props[i], props[i + 1]);
		}
		return e;
	}

	@Test(timeout = 60000)
	public void smtpAndPop3EntriesSendAndReadMailOnGreenMail() throws Exception {
		// Dynamic ports keep SMTP and POP3 off their standard ports; the POP3 port is read once
		// and used by both entries.
		GreenMail mail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3));
		mail.start();
		try {
			// The mailbox user whose login and password both entries use.
			mail.setUser("bob@localhost", "bob", "pw");
			String pop = Integer.toString(mail.getPop3().getPort());
			// The SMTP entry authenticates by POP before SMTP against the same in-process POP3
			// server, and the POP3 entry reads the mailbox that the sent message reaches.
			SystemConnectionManager manager = define(
					entry(new SMTPConnectionEntry("smtp"), "host", "127.0.0.1", "port", Integer.toString(mail.getSmtp().getPort()),
							"auth", SMTPConnectionEntry.AUTH_POP_BEFORE_SMTP, "pophost", "127.0.0.1", "popport", pop,
							"interval", "0", "user", "bob", "password", "pw", "apop", "false", "timeout", "30000"),
					entry(new POP3ConnectionEntry("pop"), "host", "127.0.0.1", "port", pop, "user", "bob", "password", "pw",
							"timeout", "30000"));
			try {
				SMTPConnection smtp = (SMTPConnection) manager.getConnection(SMTPConnectionEntry.TYPE, "smtp");
				assertTrue(smtp.isAlive());
				// After the send, the server must hold exactly one received message.
				smtp.getSMTPClient().send(new EmailMessage("bob@localhost", "alice@localhost", "Greetings", "see you at noon"));
				manager.putConnection(smtp);
				assertEquals(1, mail.getReceivedMessages().length);

				POP3Connection pop3 = (POP3Connection) manager.getConnection(POP3ConnectionEntry.TYPE, "pop");
				Pop client = pop3.getPOP3Client();
				// POP3 numbers messages from 1, so getMessage(1) is the single message just sent.
				assertEquals(1, client.getMessageCount());
				assertEquals("Greetings", client.getMessage(1).getSubject());
				manager.putConnection(pop3);
			} finally {
				manager.term();
			}
		} finally {
			mail.stop();
		}
	}

	@Test(timeout = 60000)
	public void ftpEntryUploadsAndListsOnFtpServer() throws Exception {
		File root = tmp.newFolder("ftproot");
		// In-process FTP server rooted at the new folder, closed by try-with-resources after the
		// manager has ended.
		try (FtpPeer peer = new FtpPeer(root, null, false)) {
			SystemConnectionManager manager = define(entry(new FTPConnectionEntry("ftp"), "host", "127.0.0.1",
					"port", Integer.toString(peer.port()), "user", FtpPeer.USER, "password", FtpPeer.PASSWORD,
					"passivemode", "true", "filenameencoding", "UTF-8", "timeout", "30000"));
			try {
				FTPConnection ftp = (FTPConnection) manager.getConnection(FTPConnectionEntry.TYPE, "ftp");
				ftp.getFTPClient().upload("hello".getBytes(StandardCharsets.UTF_8), "greeting.txt");
				// The root folder started empty, so the listing must hold only the uploaded name.
				assertEquals("[greeting.txt]", ftp.getFTPClient().getNameListing().toString());
				manager.putConnection(ftp);
			} finally {
				manager.term();
			}
			// Checked on disk after term, reading the file the server wrote into its root.
			assertEquals("hello", new String(Files.readAllBytes(new File(root, "greeting.txt").toPath()), StandardCharsets.UTF_8));
		}
	}

	@Test(timeout = 60000)
	public void httpEntryGetsFromHttpServerWithItsUser() throws Exception {
		// Port 0 lets the system pick a free port; a backlog of 0 means the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/hello", exchange -> {
			// Echoes the authenticated user name, so the body proves the entry sent its
			// credentials.
			byte[] body = ("hello " + exchange.getPrincipal().getUsername()).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		}).setAuthenticator(new BasicAuthenticator("peer") {
			@Override
			public boolean checkCredentials(String user, String password) {
				return "carol".equals(user) && "pw".equals(password);
			}
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/hello";
			SystemConnectionManager manager = define(entry(new HTTPConnectionEntry("web"), "url", url, "urlencoding", "UTF-8",
					"user", "carol", "password", "pw", "dontProxy", "true", "timeout", "30000"));
			try {
				HTTPConnection http = (HTTPConnection) manager.getConnection(HTTPConnectionEntry.TYPE, "web");
				// The request is built from the URL the connection reports, and the client is
				// expected to add the entry's credentials; status 200 with the echoed user name
				// shows authentication passed.
				HttpResponse response = http.getHTTPClient().execute(new HttpRequest(HttpMethod.GET, new URL(http.getURL())));
				assertEquals(200, response.getStatusCode());
				assertEquals("hello carol", new String(response.getBody(), StandardCharsets.UTF_8));
				manager.putConnection(http);
			} finally {
				manager.term();
			}
		} finally {
			// A delay of 0 stops the server at once.
			server.stop(0);
		}
	}
}
