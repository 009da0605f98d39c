/*
 * Runs the RDB components (Get, Put, Merge, Diff, SQLCall and FastInsert) in flows against a
 * MariaDB and a PostgreSQL database on localhost. Every test loops over both DATABASES entries, so
 * one test covers both databases. The helpers reach the databases straight through JDBC: table()
 * makes a fresh table and records it in TABLES, rows() reads it back as "id,name;..." for the
 * assertions, and dropTables() drops each recorded table once the class is done. Flows are built
 * as XML strings: component() writes a component element, and run() puts the Mapper TO_RECORDS in
 * front whenever CSV input is given.
 */
package com.pelvonia.asteria.flowlibrary2.component.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvonia.asteria.flowengine2.execute.ExecuteResult;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowlibrary2.component.Connections;
import com.pelvonia.asteria.flowlibrary2.stream.Record;
import com.pelvonia.asteria.testutil.FlowRunner;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The RDB components (021) run in flows on the local MariaDB and PostgreSQL (database asteria): each
 * test runs once per database, on a table of its own that it makes and drops.
 */
public class RdbComponentsIT {
	/**
	 * Each row is {connection name, driver class, JDBC URL}. The connection name also picks the
	 * row in db() and the table suffix in table().
	 */
	private static final String[][] DATABASES = {
			{"RdbIT-mariadb", "org.mariadb.jdbc.Driver", "jdbc:mariadb://127.0.0.1:3306/asteria?useMysqlMetadata=true"},
			{"RdbIT-postgresql", "org.postgresql.Driver", "jdbc:postgresql://127.0.0.1:5432/asteria"}};
	/**
	 * Each entry is "connectionName tableName", which dropTables splits at the first space; table
	 * names never hold a space.
	 */
	private static final List<String> TABLES = new ArrayList<>();
	private static int seq;

	@BeforeClass
	public static void setUp() throws Exception {
		FlowRunner.start();
		for (String[] db : DATABASES) {
			Connections.define("RDBConnection", db[0], "driver", db[1], "url", db[2], "username", "asteria", "password", "asteria");
		}
		FlowRunner.register("RDB(Get)", RDBGetComponent.class);
		FlowRunner.register("RDB(Put)", RDBPutComponent.class);
		FlowRunner.register("RDBMerge", RDBMergeComponent.class);
		FlowRunner.register("RDB(Diff)", RDBDiffPutComponent.class);
		FlowRunner.register("SQLCall", SQLCallComponent.class);
		FlowRunner.register("FastInsert", FastInsertComponent.class);
	}

	@AfterClass
	public static void dropTables() throws Exception {
		for (String t : TABLES) {
			// For example, "RdbIT-mariadb rdb_put_m" gives the database "RdbIT-mariadb" and drops
			// the table rdb_put_m.
			sql(t.substring(0, t.indexOf(' ')), "drop table if exists " + t.substring(t.indexOf(' ') + 1));
		}
	}

	private static Connection open(String[] db) throws Exception {
		return DriverManager.getConnection(db[2], "asteria", "asteria");
	}

	private static String[] db(String name) {
		// Only the first entry is matched by name; any other name, misspelt ones included, falls
		// to the PostgreSQL entry.
		return DATABASES[name.equals(DATABASES[0][0]) ? 0 : 1];
	}

	private static void sql(String dbName, String... statements) throws Exception {
		try (Connection c = open(db(dbName)); Statement s = c.createStatement()) {
			for (String st : statements) {
				s.execute(st);
			}
		}
	}

	/** A new table "id int primary key, name varchar(20)" with the given rows (id,name;...). */
	private static String table(String dbName, String test, String rows) throws Exception {
		// For example, test "put" on "RdbIT-mariadb" gives rdb_put_m, and on "RdbIT-postgresql" it
		// gives rdb_put_p.
		String t = "rdb_" + test + "_" + (dbName.contains("maria") ? "m" : "p");
		TABLES.add(dbName + " " + t);
		// Dropping first means that a table left by a run that never reached dropTables does not
		// make the create fail.
		sql(dbName, "drop table if exists " + t, "create table " + t + " (id int primary key, name varchar(20))");
		// An empty rows string has to give no rows: "".split(";") yields one empty element, and
		// parseInt would throw on it.
		for (String row : rows.isEmpty() ? new String[0] : rows.split(";")) {
			String[] v = row.split(",");
			// The id goes through parseInt and any quote in the name is doubled, so each value
			// ends up as a single SQL literal.
			sql(dbName, "insert into " + t + " values (" + Integer.parseInt(v[0]) + ", '" + v[1].replace("'", "''") + "')");
		}
		return t;
	}

	/** The table's rows as id,name;... ordered by id. */
	private static String rows(String dbName, String t) throws Exception {
		StringBuilder sb = new StringBuilder();
		try (Connection c = open(db(dbName)); Statement s = c.createStatement(); ResultSet rs = s.executeQuery("select id, name from " + t + " order by id")) {
			while (rs.next()) {
				// The separator goes only before the second and later rows, so two rows read as
				// "1,a;2,b" with no trailing ';'.
				sb.append(sb.length() == 0 ? "" : ";").append(rs.getInt(1)).append(',').append(rs.getString(2));
			}
		}
		return sb.toString();
	}

	private static String component(String parts, String dbName, String... props) {
		// Setting Connection to the database name picks the RDBConnection that setUp defined under
		// that name.
		StringBuilder sb = new StringBuilder("<Component parts=\"" + parts + "\"><Property name=\"Connection\">" + dbName + "</Property>");
		for (int i = 0; i < props.length; i += 2) {
			sb.append("<Property name=\"").append(props[i]).append("\">").append(props[i + 1]).append("</Property>");
		}
		return sb.append("</Component>\n").toString();
	}

	private static final String RECORDS = FlowRunner.output("Record", "id:Integer", "name:String");
	private static final String CSV_IN = FlowRunner.output("CSV", "id:Integer", "name:String");
	/** A Mapper that turns the CSV input into the record stream the RDB components take. */
	private static final String TO_RECORDS = "<Component parts=\"Mapper\"><Property name=\"Mappings\">"
			+ "<m:Mapping name=\"Id\"><m:Input name=\"id\" type=\"field\"/><m:Output name=\"id\" type=\"field\"/></m:Mapping>"
			+ "<m:Mapping name=\"Name\"><m:Input name=\"name\" type=\"field\"/><m:Output name=\"name\" type=\"field\"/></m:Mapping>"
			+ "</Property>" + RECORDS + "</Component>\n";
	/**
	 * The Field(Input) layout for Put, Merge and FastInsert marks id as the key and name as a
	 * non-key field.
	 */
	private static final String FIELDS = "<Row Name=\"id\" Type=\"Integer\" Key=\"true\"/><Row Name=\"name\" Type=\"String\" Key=\"false\"/>";

	private static ExecuteResult run(String input, String... components) throws Exception {
		// With input, the Mapper goes first so the components receive Records rather than CSV.
		// With null input the start has no output, and the chain begins at the given components.
		if (input != null) {
			String[] all = new String[components.length + 1];
			all[0] = TO_RECORDS;
			System.arraycopy(components, 0, all, 1, components.length);
			components = all;
		}
		Project p = FlowRunner.compile("RdbIT" + (++seq), FlowRunner.chain("Main", input == null ? "" : CSV_IN, components));
		return FlowRunner.run(p, "Main", input, null);
	}

	@Test
	public void rdbPutInserts() throws Exception {
		for (String[] db : DATABASES) {
			String t = table(db[0], "put", "");
			// Two CSV lines go through the Mapper into an empty table, so both rows must come back
			// in id order.
			run("1,Ada\n2,Alan\n", component("RDB(Put)", db[0], "TableName", t, "Mode", "Insert", "Field(Input)", FIELDS));
			assertEquals(db[0], "1,Ada;2,Alan", rows(db[0], t));
		}
	}

	@Test
	public void rdbGetWithParameter() throws Exception {
		for (String[] db : DATABASES) {
			String t = table(db[0], "get", "1,Ada;2,Alan;3,Grace");
			// The SQL sits inside XML, so > is written as &gt;. ?min? is bound from the
			// SQLParameter row with Default 2, so only ids 2 and 3 come back. The replace puts the
			// Record output inside the component.
			ExecuteResult result = run(null, component("RDB(Get)", db[0], "SQL", "select id, name from " + t + " where id &gt;= ?min? order by id",
					"SQLParameter", "<Row Name=\"min\" Type=\"Integer\" Default=\"2\"/>").replace("</Component>", RECORDS + "</Component>"));
			StringBuilder got = new StringBuilder();
			Record r = result.getStream().getRecord();
			// first() and next() report whether there is a record, so the loop visits every
			// returned row once.
			for (boolean more = r.first(); more; more = r.next()) {
				got.append(r.getValue("id").intValue()).append(',').append(r.getValue("name").strValue()).append(';');
			}
			assertEquals(db[0], "2,Alan;3,Grace;", got.toString());
		}
	}

	@Test
	public void rdbGetLoopWithoutGetCountGetsAllRows() throws Exception {
		for (String[] db : DATABASES) {
			String from = table(db[0], "loopsrc", "1,Ada;2,Alan;3,Grace");
			String t = table(db[0], "loopdst", "");
			// GetCount 0 is no limit: batches of GetByLoop 2 go on until the rows run out
			run(null, component("RDB(Get)", db[0], "SQL", "select id, name from " + from + " order by id", "LoopProcess", "true",
					"RecordFilter", "true", "GetByLoop", "2", "GetCount", "0").replace("</Component>", RECORDS + "</Component>"),
					component("RDB(Put)", db[0], "TableName", t, "Mode", "Insert", "Field(Input)", FIELDS));
			assertEquals(db[0], "1,Ada;2,Alan;3,Grace", rows(db[0], t));
		}
	}

	@Test
	public void rdbGetBadSqlFails() throws Exception {
		for (String[] db : DATABASES) {
			Project p = FlowRunner.compile("RdbIT" + (++seq), FlowRunner.chain("Main", "",
					component("RDB(Get)", db[0], "SQL", "select nothing from no_such_table").replace("</Component>", RECORDS + "</Component>")));
			Exception e = FlowRunner.failure(p, "Main", null, null);
			// String.valueOf guards against a null message; the check asks only that the table
			// name appears, whatever the wording of each database.
			assertTrue(db[0] + ": " + e, String.valueOf(e.getMessage()).toLowerCase().contains("no_such_table"));
		}
	}

	@Test
	public void sqlCallUpdates() throws Exception {
		for (String[] db : DATABASES) {
			String t = table(db[0], "call", "1,Ada;2,Alan");
			// Both parameters take their Defaults, so the row with id 2 gets the default name and
			// row 1 stays as it was.
			run(null, component("SQLCall", db[0], "SQL", "update " + t + " set name = ?n? where id = ?id?",
					"SQLParameter", "<Row Name=\"n\" InOut=\"in\" Type=\"VARCHAR\" Default=\"Turing\"/>"
							+ "<Row Name=\"id\" InOut=\"in\" Type=\"INTEGER\" Default=\"2\"/>"));
			assertEquals(db[0], "1,Ada;2,Turing", rows(db[0], t));
		}
	}

	@Test
	public void rdbMergeUpdatesAndInserts() throws Exception {
		for (String[] db : DATABASES) {
			String t = table(db[0], "merge", "1,Ada;2,Alan");
			// Row 2 exists and is updated, row 3 is new and inserted, and row 1, which is missing
			// from the input, stays as it was.
			run("2,Alan T\n3,Grace\n", component("RDBMerge", db[0], "TableName", t, "Field(Input)", FIELDS));
			assertEquals(db[0], "1,Ada;2,Alan T;3,Grace", rows(db[0], t));
		}
	}

	@Test
	public void fastInsert() throws Exception {
		for (String[] db : DATABASES) {
			String t = table(db[0], "fast", "1,Ada");
			// Three input rows with InsertCount 2 make one full batch and one of a single row; the
			// expected table holds all three after the existing row 1.
			run("2,Alan\n3,Grace\n4,Edsger\n", component("FastInsert", db[0], "TableName", t, "Field(Input)", FIELDS, "InsertCount", "2"));
			assertEquals(db[0], "1,Ada;2,Alan;3,Grace;4,Edsger", rows(db[0], t));
		}
	}

	@Test
	public void rdbDiffPutsTheDifference() throws Exception {
		for (String[] db : DATABASES) {
			String t = table(db[0], "diff", "1,Ada;2,Alan");
			// id is the Key1 field that matches rows, and name is the Compare field. Row 1 is
			// equal and left alone, row 2 differs and is updated, and row 3 is missing and
			// inserted. The output Record adds a DiffResult field.
			run("1,Ada\n2,Alan T\n3,Grace\n", component("RDB(Diff)", db[0], "TableName", t, "ExecuteKind", "3",
					"Field(Input)", "<Row Name=\"id\" Type=\"Integer\" Kind=\"Key1\"/><Row Name=\"name\" Type=\"String\" Kind=\"Compare\"/>")
					.replace("</Component>", FlowRunner.output("Record", "id:Integer", "name:String", "DiffResult:String") + "</Component>"));
			assertEquals(db[0], "1,Ada;2,Alan T;3,Grace", rows(db[0], t));
		}
	}
}
