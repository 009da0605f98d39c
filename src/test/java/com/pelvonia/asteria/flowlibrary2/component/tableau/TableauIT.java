/*
 * Runs the Tableau extract and publish components in flows. start() has to run first. It starts
 * FlowRunner and a local TableauServer with a user, a site and the projects Finance and Reports,
 * with Reports under Finance. It then writes a TableauConnection definition into the _connections
 * folder and clears the connection manager so that file is read, registers the components, and
 * calls internalInit by hand. The make tests read the written extract back as lines, and the
 * publish tests check the output records and what the server received. Each test ends with a
 * failing case, checked by the code that error() returns.
 */
package com.pelvonia.asteria.flowlibrary2.component.tableau;

import static com.pelvonia.asteria.flowlibrary2.component.Components.error;
import static com.pelvonia.asteria.flowlibrary2.component.Components.props;
import static com.pelvonia.asteria.flowlibrary2.component.Components.rowFields;
import static com.pelvonia.asteria.flowlibrary2.component.Components.rows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowlibrary2.component.Components;
import com.pelvonia.asteria.testutil.FlowRunner;
import com.pelvonia.asteria.util.Encrypt;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.tableau.TableauServer;

/**
 * The Tableau components in flows: extracts made through the extract stand-ins (plain text files,
 * stubs/standin/tableau/ExtractFile) and published to the local Tableau Server REST stand-in
 * that the connection's url (or the component's URL) points at.
 */
public class TableauIT {
	private static TableauServer server;
	private static File home;
	/**
	 * A counter that keeps each flow's project name new.
	 */
	private static int projects;

	@BeforeClass
	public static void start() throws Exception {
		home = FlowRunner.start();
		// The user name, password and site here must match the connection definition written
		// below.
		server = new TableauServer(0, "carol", "pw", "sales");
		server.addProject("Finance", null);
		server.addProject("Reports", "Finance");
		File dir = new File(home, "_connections");
		dir.mkdirs();
		// The Struct name "tableauIT" is both the name components give as Connection and the key
		// the password is encrypted with, so the two have to change together.
		Files.write(new File(dir, "tableau-it.acx").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<Definition xmlns=\"http://www.pelvonia.com/asteria/definitions\">\n"
				+ " <Struct type=\"TableauConnection\" name=\"tableauIT\">\n"
				+ "  <Property name=\"url\">" + server.getUrl() + "</Property>\n"
				+ "  <Property name=\"userName\">carol</Property>\n"
				// the program keeps a password encrypted with the entry's name as key
				+ "  <Property name=\"password\">" + Encrypt.encryptText("pw", "tableauIT") + "</Property>\n"
				+ "  <Property name=\"siteId\">sales</Property>\n"
				+ "  <Property name=\"apiVersion\">3.4</Property>\n"
				+ "  <Property name=\"timeout\">10000</Property>\n"
				+ " </Struct>\n"
				+ "</Definition>\n").getBytes(StandardCharsets.UTF_8));
		// the user's connection manager is built anew with the file
		FlowEngine.getConnectionManager().clearAAC();
		FlowRunner.register("TableauMakeHyper", TableauMakeHyperComponent.class);
		FlowRunner.register("TableauMakeHyper2", TableauMakeHyper2Component.class);
		FlowRunner.register("TableauMakeTde", TableauMakeTdeComponent.class);
		FlowRunner.register("TableauPublish", TableauPublishComponent.class);
		FlowRunner.register("TableauPublishTde", TableauPublishTdeComponent.class);
		// the engine runs internalInit when it takes a component in after the licence check, which
		// the test registration leaves out; it starts the shared Hyper process
		new TableauMakeHyper2Component().internalInit();
	}

	@AfterClass
	public static void stop() {
		if (server != null) {
			server.close();
		}
	}

	/** Start (CSV of the given fields), a Mapper making it a Record stream, then the component; no input without fields. */
	private static Project flow(String startFields, String component) throws Exception {
		return Components.recordFlow("Tableau" + (++projects), startFields, component);
	}

	/** The lines of an extract file the stand-ins write. */
	private static List<String> extract(File file) throws Exception {
		return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
	}

	/**
	 * The start fields that DATA fills; Took holds ISO-8601 durations as strings.
	 */
	private static final String INPUT = "Name:String,Qty:Integer,Day:DateTime,Took:String";
	private static final String DATA = "Ada,42,2024-03-01T00:00:00,PT1H30M\nAlan,7,2024-03-02T00:00:00,P1DT2H3M4.5S\n";

	@Test
	public void makeHyperWritesRows() throws Exception {
		File file = new File(home, "tableau/sales.hyper");
		String component = "<Component parts=\"TableauMakeHyper\">" + props("FilePath", file.getPath(), "AppendMode", "new")
				+ rowFields("Name:UNICODE_STRING", "Qty:INTEGER", "Day:DATE", "Took:DURATION") + "</Component>";
		FlowRunner.run(flow(INPUT, component), "Main", DATA, null);
		// DATE drops the time of day, and DURATION folds days into hours: P1DT2H3M4.5S is 24 + 2 =
		// 26 hours, giving PT26H3M4.5S.
		assertEquals(List.of("TABLE\tExtract", "COLUMN\tName\tUNICODE_STRING\tBINARY", "COLUMN\tQty\tINTEGER\tBINARY",
				"COLUMN\tDay\tDATE\tBINARY", "COLUMN\tTook\tDURATION\tBINARY",
				"ROW\tAda\t42\t2024-03-01\tPT1H30M", "ROW\tAlan\t7\t2024-03-02\tPT26H3M4.5S"), extract(file));
		// a duration the component cannot read
		Exception e = FlowRunner.failure(flow(INPUT, component), "Main", "Ada,42,2024-03-01T00:00:00,90 minutes\n", null);
		assertEquals("7/0", error(e));
	}

	@Test
	public void makeTdeAppendsRows() throws Exception {
		File file = new File(home, "tableau/sales.tde");
		String component = "<Component parts=\"TableauMakeTde\">" + props("FilePath", file.getPath(), "DefaultCollation", "EN_US")
				+ rowFields("Name:CHAR_STRING", "Qty:DOUBLE") + "</Component>";
		Project p = flow("Name:String,Qty:Double", component);
		FlowRunner.run(p, "Main", "Ada,1.5\n", null);
		// No AppendMode is given and the same project runs twice, so the second row lands after
		// the first. The DOUBLE value 2 is written as 2.0.
		FlowRunner.run(p, "Main", "Alan,2\n", null);
		assertEquals(List.of("TABLE\tExtract", "COLUMN\tName\tCHAR_STRING\tEN_US", "COLUMN\tQty\tDOUBLE\tEN_US",
				"ROW\tAda\t1.5", "ROW\tAlan\t2.0"), extract(file));
		// new mode must not overwrite the file when overwriting is not allowed
		Exception e = FlowRunner.failure(flow("Name:String,Qty:Double", component.replace("<Property name=\"FilePath\">",
				props("AppendMode", "new", "AllowOverwrite", "false") + "<Property name=\"FilePath\">")), "Main", "Eve,3\n", null);
		assertEquals("5/2", error(e));
	}

	@Test
	public void makeTdeRollbackKeepsAFileItMayNotOverwrite() throws Exception {
		File file = new File(home, "tableau/kept.tde");
		String component = "<Component parts=\"TableauMakeTde\">" + props("FilePath", file.getPath(), "AppendMode", "new")
				+ rowFields("Name:CHAR_STRING") + "</Component>";
		FlowRunner.run(flow("Name:String", component), "Main", "Ada\n", null);
		// The content after the first run is kept so it can be compared once the failing run has
		// rolled back.
		List<String> written = extract(file);
		// new mode with FileDelete: the run fails on the existing file, and its rollback must leave it
		Exception e = FlowRunner.failure(flow("Name:String", component.replace("<Property name=\"FilePath\">",
				props("AllowOverwrite", "false", "FileDelete", "true") + "<Property name=\"FilePath\">")), "Main", "Eve\n", null);
		assertEquals("5/2", error(e));
		assertEquals(written, extract(file));
	}

	@Test
	public void makeHyper2RollbackKeepsAFileItMayNotOverwrite() throws Exception {
		File file = new File(home, "tableau/kept2.hyper");
		String component = "<Component parts=\"TableauMakeHyper2\">" + props("FilePath", file.getPath(), "AppendMode", "new")
				+ rowFields("Name:TEXT") + "</Component>";
		FlowRunner.run(flow("Name:String", component), "Main", "Ada\n", null);
		List<String> written = extract(file);
		// This is the TDE rollback case for TableauMakeHyper2; only the file content is checked
		// here, not the error code.
		FlowRunner.failure(flow("Name:String", component.replace("<Property name=\"FilePath\">",
				props("AllowOverwrite", "false", "FileDelete", "true") + "<Property name=\"FilePath\">")), "Main", "Eve\n", null);
		assertEquals(written, extract(file));
	}

	@Test
	public void makeHyper2WritesRows() throws Exception {
		File file = new File(home, "tableau/sales2.hyper");
		String component = "<Component parts=\"TableauMakeHyper2\">" + props("FilePath", file.getPath(), "AppendMode", "new")
				+ rowFields("Name:TEXT", "Qty:BIG_INT", "Place:GEOGRAPHY") + "</Component>";
		FlowRunner.run(flow("Name:String,Qty:Integer,Place:String", component), "Main", "Ada,42,POINT(1 2)\nAlan,,POINT(3 4)\n", null);
		// The table name is written as schema.table, and the empty Qty on the second row is
		// written as \N.
		assertEquals(List.of("TABLE\t\"Extract\".\"Extract\"", "COLUMN\tName\tTEXT\t", "COLUMN\tQty\tBIG_INT\t",
				"COLUMN\tPlace\tGEOGRAPHY\t", "ROW\tAda\t42\tPOINT(1 2)", "ROW\tAlan\t\\N\tPOINT(3 4)"), extract(file));
		// the destination is a folder
		Exception e = FlowRunner.failure(flow("Name:String,Qty:Integer,Place:String",
				component.replace(file.getPath(), home.getPath())), "Main", "Ada,1,POINT(1 2)\n", null);
		assertEquals("2/1", error(e));
	}

	@Test
	public void publishUploadsTheExtract() throws Exception {
		File file = new File(home, "tableau/orders.hyper");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), "hyper data".getBytes(StandardCharsets.UTF_8));
		String component = "<Component parts=\"TableauPublish\">" + props("Connection", "tableauIT", "FilePath", file.getPath(),
				"ProjectName", "Finance/Reports", "PathSeparator", "/")
				+ FlowRunner.output("Record", "Id:String", "Name:String", "ContentUrl:String", "WebpageUrl:String",
						"Type:String", "CreatedAt:String", "UpdatedAt:String", "ProjectId:String", "ProjectName:String") + "</Component>";
		// rows() gives each record as its fields joined by |; the -1 limit keeps trailing empty
		// fields so the indexes hold. Index 1 is Name and index 4 is Type.
		String[] row = rows(FlowRunner.run(flow(null, component), "Main", null, null)).get(0).split("\\|", -1);
		assertEquals("orders", row[1]);
		assertEquals("hyper", row[4]);
		// The data source must be in Reports under the name orders, which is the file's name
		// without .hyper.
		TableauServer.Datasource ds = server.datasource("Reports", "orders");
		assertNotNull(ds);
		assertEquals(row[0], ds.json.get("id").getAsString());
		// the project the data source went to
		assertEquals(ds.json.getAsJsonObject("project").get("id").getAsString() + " Reports", row[7] + " " + row[8]);
		assertArrayEquals("hyper data".getBytes(StandardCharsets.UTF_8), ds.data);
		// a project the site does not have
		Exception e = FlowRunner.failure(flow(null, component.replace("Finance/Reports", "Nowhere")), "Main", null, null);
		assertEquals("4/0", error(e));
	}

	@Test
	public void publishTdeSendsTheFiles() throws Exception {
		File dir = new File(home, "tableau-tde");
		dir.mkdirs();
		Files.write(new File(dir, "a.tde").toPath(), "tde a".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "b.tde").toPath(), "tde b".getBytes(StandardCharsets.UTF_8));
		// URL, user name, password and site are given on the component itself rather than through
		// the connection definition.
		String component = "<Component parts=\"TableauPublishTde\">" + props("FilePath", dir.getPath() + "/*.tde",
				"URL", server.getUrl(), "Username", "carol", "Password", Encrypt.encryptText("pw", ""), "SiteID", "sales", "ProjectName", "Finance")
				+ FlowRunner.output("Record", "FileName:String", "Path:String", "Modified:Integer", "Size:Integer",
						"Datasource:String", "Result:Boolean", "Message:String") + "</Component>";
		List<String> out = rows(FlowRunner.run(flow(null, component), "Main", null, null));
		// Two files match *.tde, and each gives one output record.
		assertEquals(2, out.size());
		String[] first = out.get(0).split("\\|", -1);
		// file name, data source name (the file's name without .tde), result, message
		assertEquals("a.tde a true ", first[0] + " " + first[4] + " " + first[5] + " " + first[6]);
		assertArrayEquals("tde b".getBytes(StandardCharsets.UTF_8), server.datasource("Finance", "b").data);
		// no file matches
		Exception e = FlowRunner.failure(flow(null, component.replace("*.tde", "*.hyper")), "Main", null, null);
		assertEquals("5/1", error(e));
	}
}
