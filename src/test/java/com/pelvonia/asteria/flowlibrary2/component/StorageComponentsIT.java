/*
 * Runs storage components against two local databases through the flow engine. start() boots the
 * engine and registers the component classes under their parts names. It then adds two RDB
 * connections to the owner's connection file when they are absent, waits for the connection
 * manager to see them and recreates one table on each database. dropTables() removes those tables
 * after the class. Each test clears and seeds the tables through plain JDBC with sql(), compiles a
 * chained flow with flow() and either compares the run's CSV text or checks a failure's code with
 * assertCode.
 */
package com.pelvonia.asteria.flowlibrary2.component;

import static com.pelvonia.asteria.flowlibrary2.component.Components.assertCode;
import static com.pelvonia.asteria.flowlibrary2.component.Components.comp;
import static org.junit.Assert.assertEquals;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowlibrary2.component.control.DynamicConnectionComponent;
import com.pelvonia.asteria.flowlibrary2.component.format.ConverterComponent;
import com.pelvonia.asteria.flowlibrary2.component.storage.RDBGetComponent;
import com.pelvonia.asteria.flowlibrary2.component.storage.cdata.CDataGetComponent;
import com.pelvonia.asteria.flowlibrary2.component.storage.cdata.CDataPutComponent;
import com.pelvonia.asteria.flowlibrary2.component.storage.cdata.CDataSQLCallComponent;
import com.pelvonia.asteria.flowlibrary2.component.storage.RDBMergeComponent;
import com.pelvonia.asteria.flowlibrary2.component.storage.RDBPutComponent;
import com.pelvonia.asteria.flowlibrary2.component.storage.SQLCallComponent;
import com.pelvonia.asteria.testutil.FlowRunner;
import com.pelvonia.asteria.util.Encrypt;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Storage components (parts 012, 013, 015) in flows run by the engine, against the local MariaDB
 * and PostgreSQL; the connections are the test's own definitions in the owner's connection folder.
 */
public class StorageComponentsIT {
	// MariaDB names itself MySQL to the program, as the MySQL-only statements (merge) need
	private static final String MARIA = "jdbc:mariadb://127.0.0.1:3306/asteria?useMysqlMetadata=true";
	private static final String PG = "jdbc:postgresql://127.0.0.1:5432/asteria";
	private static final String TABLE = "storage_people";
	/**
	 * Numbers the compiled projects so that each flow() call gets a fresh name (Storage1,
	 * Storage2, ...) across every test of the class.
	 */
	private static int count;

	@BeforeClass
	public static void start() throws Exception {
		// The returned folder is the engine's home, under which the connection folder is made.
		File home = FlowRunner.start();
		FlowRunner.register("RDB(Get)", RDBGetComponent.class);
		FlowRunner.register("RDB(Put)", RDBPutComponent.class);
		FlowRunner.register("SQLCall", SQLCallComponent.class);
		FlowRunner.register("RDBMerge", RDBMergeComponent.class);
		FlowRunner.register("Converter", ConverterComponent.class);
		FlowRunner.register("DynamicConnection", DynamicConnectionComponent.class);
		// the owner's connection file; other tests may keep theirs in it too
		File dir = new File(home, "_connections");
		dir.mkdirs();
		File main = new File(dir, "asconnections.xconf");
		// A file that does not exist yet starts from an empty Definition element, so the replace
		// below has a closing tag to insert the connections before.
		String text = main.exists() ? Files.readString(main.toPath())
				: "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Definition xmlns=\"http://www.pelvonia.com/asteria/definitions\">\n</Definition>\n";
		// Checking only maria_h11c keeps a rerun from adding the pair a second time; both
		// connections are written together, so its presence stands for both.
		if (!text.contains("\"maria_h11c\"")) {
			Files.writeString(main.toPath(), text.replace("</Definition>", connection("maria_h11c", "MySQL", "org.mariadb.jdbc.Driver", MARIA)
					+ connection("pg_h11c", "PostgreSQL", "org.postgresql.Driver", PG) + "</Definition>"));
		}
		// a connection manager made earlier reads the changed file within 5 seconds
		long end = System.currentTimeMillis() + 7000;
		// The loop polls every 200 ms and ends after 7 seconds without failing, whether or not
		// pg_h11c has been seen.
		while (!FlowEngine.getConnectionManager(FlowEngine.getSuperUser()).exists("RDBConnection", "pg_h11c")
				&& System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		// Dropping and recreating the table on both databases gives every run the same empty table
		// with an integer key, whatever an earlier run left behind.
		for (String url : new String[] {MARIA, PG}) {
			sql(url, "DROP TABLE IF EXISTS " + TABLE);
			sql(url, "CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY, name VARCHAR(40))");
		}
	}

	@AfterClass
	public static void dropTables() throws Exception {
		for (String url : new String[] {MARIA, PG}) {
			sql(url, "DROP TABLE IF EXISTS " + TABLE);
		}
	}

	/**
	 * Builds one RDBConnection Struct element for the definition file, with pooling off. The
	 * password goes through Encrypt.encryptText with the connection name as its second argument.
	 */
	private static String connection(String name, String dbType, String driver, String url) throws Exception {
		return " <Struct type=\"RDBConnection\" name=\"" + name + "\">"
				+ "<Property name=\"databasetype\">" + dbType + "</Property>"
				+ "<Property name=\"driver\">" + driver + "</Property>"
				+ "<Property name=\"url\">" + url + "</Property>"
				+ "<Property name=\"username\">asteria</Property>"
				+ "<Property name=\"password\">" + Encrypt.encryptText("asteria", name) + "</Property>"
				+ "<Property name=\"pool\">false</Property></Struct>\n";
	}

	/**
	 * Opens a fresh JDBC connection for each statement with the test account. Try-with-resources
	 * closes the statement and the connection even when the SQL fails, and the failure propagates
	 * to the caller.
	 */
	private static void sql(String url, String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(url, "asteria", "asteria"); Statement s = c.createStatement()) {
			s.execute(sql);
		}
	}

	/**
	 * Chains the components after a Start whose output is startOutput, then compiles a one-flow
	 * project whose flow is Main.
	 */
	private static Project flow(String startOutput, String... components) throws Exception {
		return FlowRunner.compile("Storage" + (++count), FlowRunner.chain("Main", startOutput, components));
	}

	private static String select(String connection) throws Exception {
		Project get = flow(FlowRunner.output("Text"), comp("RDB(Get)", "Connection", connection,
				"SQL", "SELECT id, name FROM " + TABLE + " ORDER BY id", FlowRunner.output("Record", "id:Integer", "name:String")),
				comp("Converter", FlowRunner.output("CSV", "id:Integer", "name:String")));
		return FlowRunner.text(FlowRunner.run(get, "Main", "", null));
	}

	/**
	 * Field list for the put component: id is the key column and name an ordinary one.
	 */
	private static final String FIELDS = "<Row Name=\"id\" Type=\"Integer\" Key=\"true\"/><Row Name=\"name\" Type=\"String\" Key=\"false\"/>";









	@Test
	public void dynamicConnectionRedirects() throws Exception {
		// Each database gets a different row, so the CSV result shows which database the flow
		// actually read.
		sql(MARIA, "DELETE FROM " + TABLE);
		sql(MARIA, "INSERT INTO " + TABLE + " VALUES (7, 'on MariaDB')");
		sql(PG, "DELETE FROM " + TABLE);
		sql(PG, "INSERT INTO " + TABLE + " VALUES (8, 'on PostgreSQL')");
		// the flow names the PostgreSQL connection, and the component points it at MariaDB for this run
		String dynamic = comp("DynamicConnection", "Type", "RDBConnection", "Connection", "pg_h11c",
				"driver", "org.mariadb.jdbc.Driver", "url", MARIA, "username", "asteria", "password", Encrypt.encryptText("asteria", ""),
				"databasetype", "MySQL", "pool", "false");
		// RDB(Get) always names pg_h11c; only a DynamicConnection placed before it changes where
		// that name leads.
		String get = comp("RDB(Get)", "Connection", "pg_h11c", "SQL", "SELECT id, name FROM " + TABLE,
				FlowRunner.output("Record", "id:Integer", "name:String"));
		String csv = comp("Converter", FlowRunner.output("CSV", "id:Integer", "name:String"));
		// The dynamic component runs first, so the read goes to MariaDB and returns row 7, with
		// each CSV field quoted.
		assertEquals("\"7\",\"on MariaDB\"\n", FlowRunner.text(FlowRunner.run(flow(FlowRunner.output("Text"), dynamic, get, csv), "Main", "", null)));
		// A new run without the dynamic component reads PostgreSQL again and returns row 8, so the
		// redefinition held for that one run only.
		assertEquals("\"8\",\"on PostgreSQL\"\n", FlowRunner.text(FlowRunner.run(flow(FlowRunner.output("Text"), get, csv), "Main", "", null)));
		// once the flow has used the connection it can not be redefined
		assertCode("1", FlowRunner.failure(flow(FlowRunner.output("Text"), get, dynamic), "Main", "", null));
	}

	/** CData's components for one data source: here its JDBC driver is PostgreSQL's. */
	public static class PgCDataGet extends CDataGetComponent {
		/**
		 * The three subclasses differ only in this name, which matches the parts name each is
		 * registered under in cdataPutSqlCallGet.
		 */
		@Override
		public String getComponentName() {
			return "PgCDataGet";
		}
	}

	public static class PgCDataPut extends CDataPutComponent {
		@Override
		public String getComponentName() {
			return "PgCDataPut";
		}
	}

	public static class PgCDataSQLCall extends CDataSQLCallComponent {
		@Override
		public String getComponentName() {
			return "PgCDataSQLCall";
		}
	}

	@Test
	public void cdataPutSqlCallGet() throws Exception {
		// Registered here rather than in start(), because only this test uses them.
		FlowRunner.register("PgCDataGet", PgCDataGet.class);
		FlowRunner.register("PgCDataPut", PgCDataPut.class);
		FlowRunner.register("PgCDataSQLCall", PgCDataSQLCall.class);
		sql(PG, "DELETE FROM " + TABLE);
		// The CSV start stream is turned into a Record before the put, whose FIELDS list marks id
		// as the key; the three input lines insert ids 1, 2 and 3.
		Project put = flow(FlowRunner.output("CSV", "id:Integer", "name:String"),
				comp("Converter", FlowRunner.output("Record", "id:Integer", "name:String")),
				comp("PgCDataPut", "Connection", "pg_h11c", "TableName", TABLE, "Mode", "Insert", "Field(Input)", FIELDS));
		FlowRunner.run(put, "Main", "1,Ada\n2,Alan\n3,Grace\n", null);
		// ?Id? is a named SQL parameter whose Default is 2, so the call deletes the row with id 2.
		Project call = flow(FlowRunner.output("Text"), comp("PgCDataSQLCall", "Connection", "pg_h11c",
				"SQL", "DELETE FROM " + TABLE + " WHERE id = ?Id?", "SQLParameter", "<Row Name=\"Id\" InOut=\"IN\" Type=\"INTEGER\" Default=\"2\"/>"));
		FlowRunner.run(call, "Main", "", null);
		String param = "<Row Name=\"MinId\" Type=\"Integer\" Default=\"1\"/>";
		// &gt; is the XML escape for >, since the SQL sits in a property of the flow's XML. With
		// MinId 1 the query keeps ids 1 and 3 after the delete.
		Project get = flow(FlowRunner.output("Text"), comp("PgCDataGet", "Connection", "pg_h11c",
				"SQL", "SELECT id, name FROM " + TABLE + " WHERE id &gt;= ?MinId? ORDER BY id", "SQLParameter", param,
				FlowRunner.output("Record", "id:Integer", "name:String")), comp("Converter", FlowRunner.output("CSV", "id:Integer", "name:String")));
		assertEquals("\"1\",\"Ada\"\n\"3\",\"Grace\"\n", FlowRunner.text(FlowRunner.run(get, "Main", "", null)));
		// Same kind of query, but ?MinId lacks its closing question mark, and the run fails with
		// code 901.
		Project open = flow(FlowRunner.output("Text"), comp("PgCDataGet", "Connection", "pg_h11c",
				"SQL", "SELECT name FROM " + TABLE + " WHERE id &gt;= ?MinId", "SQLParameter", param, FlowRunner.output("Record", "name:String")));
		assertCode("901", FlowRunner.failure(open, "Main", "", null));
	}
}
