package com.pelvonia.asteria.hsqldb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvonia.asteria.testutil.Framework;
import com.pelvonia.asteria.testutil.Install;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The embedded HSQL data storage as its shipped amx starts and stops it (below asmon's licence
 * check): the server opens the database on its port, stores and answers a query, and its shutdown
 * command (hsqldb.Control) shuts it down through the shipped connection asteria_internal; hsqldb.Control
 * sets the password and shuts it down through any connection entry of the data folder.
 */
public class DataStorageIT {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * class and args of the amx's execute element, or of the java command of its shutdown element,
	 * port and data folder changed.
	 */
	private static List<String> command(String amx, String element, int port, File data) {
		Matcher m = Pattern.compile("<" + element + " (?:class=\"([^\"]+)\" options=\"[^\"]*\" args=\"|command=\"%JAVA% -cp \\S+ (\\S+) )([^\"]+)\"")
				.matcher(amx);
		assertTrue(amx, m.find());
		List<String> command = new ArrayList<>();
		command.add(m.group(1) != null ? m.group(1) : m.group(2));
		for (String arg : m.group(3).split(" ")) {
			command.add(arg.replace("29001", String.valueOf(port)).replace("data/hsqldb", new File(data, "data/hsqldb").getPath()));
		}
		return command;
	}

	/** Starts the storage as the amx's execute element does; returns once its port listens. */
	private Process start(String amx, int port, File data) throws Exception {
		List<String> start = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", new File(Install.HOME, "lib").getPath() + File.separator + "*"));
		start.addAll(command(amx, "execute", port, data));
		File out = new File(tmp.getRoot(), "storage.out");
		Process storage = new ProcessBuilder(start).redirectErrorStream(true).redirectOutput(out).start();
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end && storage.isAlive()) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return storage;
			} catch (java.io.IOException e) {
				Thread.sleep(300);
			}
		}
		storage.destroyForcibly();
		throw new AssertionError(new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void startsStoresAnswersAndShutsDown() throws Exception {
		File data = Install.newDataFolder(tmp.getRoot());
		int port = Framework.freePort();
		String amx = Framework.shipped("amx/internaldatastorage.amx");

		Process storage = start(amx, port, data);
		try (Connection c = DriverManager.getConnection("jdbc:hsqldb:hsql://localhost:" + port + "/asteriadb2", "sa", "")) {
			try (Statement st = c.createStatement()) {
				st.execute("CREATE TABLE storage_rows (id INT PRIMARY KEY, name VARCHAR(20))");
			}
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO storage_rows VALUES (?, ?)")) {
				ps.setInt(1, 7);
				ps.setString(2, "seven");
				ps.executeUpdate();
			}
			try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT name FROM storage_rows WHERE id = 7")) {
				assertTrue(rs.next());
				assertEquals("seven", rs.getString(1));
			}

			// the shutdown command reaches it through the shipped connection asteria_internal, its port
			// moved as the initial settings move it, in the data folder the install names
			File connections = new File(data, "system/conf/connections");
			connections.mkdirs();
			Files.writeString(new File(connections, "asconnections.xconf").toPath(),
					Framework.shipped("connections/asconnections.xconf").replace(":29001/", ":" + port + "/"));
			List<String> stop = command(amx, "shutdown", port, data);
			String said = Install.run(60, null, Collections.singletonList("-Dasteria.data.home=" + data.getPath()), stop.get(0),
					stop.subList(1, stop.size()).toArray(new String[0]));
			assertTrue(said, said.contains("shutdown: "));
			assertTrue(storage.waitFor(30, TimeUnit.SECONDS));
		} finally {
			if (storage.isAlive()) {
				storage.destroyForcibly();
			}
		}
		// what was stored is in the database files of the data folder
		String script = new String(Files.readAllBytes(new File(data, "data/hsqldb/asteriadb2.script").toPath()),
				StandardCharsets.UTF_8);
		assertTrue(script, script.contains("STORAGE_ROWS") && script.contains("'seven'"));
	}

	@Test
	public void hsqldbControlShutsDownTheStorageByItsConnectionName() throws Exception {
		File data = Install.newDataFolder(tmp.getRoot());
		int port = Framework.freePort();
		// the data folder's connection settings: an entry for the storage (its type RDBConnection is shipped)
		File connections = new File(data, "system/conf/connections");
		connections.mkdirs();
		String head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Definition xmlns=\"http://www.pelvonia.com/asteria/definitions\">\n";
		Files.write(new File(connections, "asconnections.xconf").toPath(), (head
				+ " <Struct type=\"RDBConnection\" name=\"storage\">\n"
				+ "  <Property name=\"driver\">org.hsqldb.jdbcDriver</Property>\n"
				+ "  <Property name=\"url\">jdbc:hsqldb:hsql://localhost:" + port + "/asteriadb2</Property>\n"
				+ "  <Property name=\"username\">sa</Property>\n"
				+ "  <Property name=\"password\"></Property>\n"
				+ " </Struct>\n</Definition>\n").getBytes(StandardCharsets.UTF_8));

		Process storage = start(Framework.shipped("amx/internaldatastorage.amx"), port, data);
		try {
			// the password set is the one given: mixed case, a quote
			String said = Install.run(60, null, Collections.singletonList("-Dasteria.data.home=" + data.getPath()),
					"com.pelvonia.asteria.hsqldb.Control", "storage", "setpassword", "Secret'7");
			try (Connection c = DriverManager.getConnection("jdbc:hsqldb:hsql://localhost:" + port + "/asteriadb2", "sa", "Secret'7");
					Statement st = c.createStatement()) {
				st.execute("SET PASSWORD ''"); // back to the entry's password
			}
			said = Install.run(60, null, Collections.singletonList("-Dasteria.data.home=" + data.getPath()),
					"com.pelvonia.asteria.hsqldb.Control", "storage", "shutdown");
			assertTrue(said, said.contains("shutdown: false")); // SHUTDOWN yields no result set
			assertTrue(storage.waitFor(30, TimeUnit.SECONDS));

			// an entry that is not there
			said = Install.run(60, null, Collections.singletonList("-Dasteria.data.home=" + data.getPath()),
					"com.pelvonia.asteria.hsqldb.Control", "nosuch", "shutdown");
			assertTrue(said, said.contains("connection entry is not found. :nosuch"));
		} finally {
			if (storage.isAlive()) {
				storage.destroyForcibly();
			}
		}
	}
}
