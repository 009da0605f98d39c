/*
 * Runs the kintone record, status, file and subtable components inside compiled flows against a
 * local KintoneServer, and checks both the rows each flow outputs and what the server holds
 * afterwards. Class setup starts the flow runtime, writes a connection definition pointing at the
 * server's URL, clears the connection manager's cache so that definition is read, and registers
 * the component names used as parts. Tests share one server, so each one builds its own app id,
 * fills it through an insert-mode Put flow, and then runs the component under test. Failures are
 * compared as the message/state pair that Components.error gives.
 */
package com.pelvonia.asteria.flowlibrary2.component.kintone;

import static com.pelvonia.asteria.flowlibrary2.component.Components.error;
import static com.pelvonia.asteria.flowlibrary2.component.Components.props;
import static com.pelvonia.asteria.flowlibrary2.component.Components.rowFields;
import static com.pelvonia.asteria.flowlibrary2.component.Components.rows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowlibrary2.component.Components;
import com.pelvonia.asteria.testutil.FlowRunner;
import com.pelvonia.asteria.util.Encrypt;
import com.pelvonia.asteria.util.network.ProxyManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.kintone.KintoneServer;

/**
 * The kintone components in flows, against the local kintone REST stand-in (stubs/standin/kintone)
 * that the connection's url points at.
 */
public class KintoneIT {
	/**
	 * Shared by every test and closed in stop; apps stay on it between tests, which is why each
	 * test uses an app id of its own (1 to 5, 11 to 13).
	 */
	private static KintoneServer server;
	/**
	 * Flow home returned by FlowRunner.start; the connection file and the upload and download
	 * folders are all made beneath it.
	 */
	private static File home;
	/**
	 * Counter that flow appends to its project names, so compiled projects come out as Kintone1,
	 * Kintone2 and so on.
	 */
	private static int projects;

	@BeforeClass
	public static void start() throws Exception {
		// Has to run first, because every file written below is placed under the home it returns.
		home = FlowRunner.start();
		// Port 0 lets the server take a free port, which getUrl then puts into the connection; the
		// login pair must match the loginName and password written into the definition.
		server = new KintoneServer(0, "alice", "secret");
		File dir = new File(home, "_connections");
		dir.mkdirs();
		// The entry name kintoneIT is the one flow injects as every component's Connection
		// property.
		Files.write(new File(dir, "kintone-it.acx").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<Definition xmlns=\"http://www.pelvonia.com/asteria/definitions\">\n"
				+ " <Struct type=\"KintoneConnection\" name=\"kintoneIT\">\n"
				+ "  <Property name=\"url\">" + server.getUrl() + "</Property>\n"
				+ "  <Property name=\"auth\">PASSWORD</Property>\n"
				+ "  <Property name=\"loginName\">alice</Property>\n"
				// the program keeps a password encrypted with the entry's name as key
				+ "  <Property name=\"password\">" + Encrypt.encryptText("secret", "kintoneIT") + "</Property>\n"
				+ "  <Property name=\"timeout\">10000</Property>\n"
				+ " </Struct>\n"
				+ "</Definition>\n").getBytes(StandardCharsets.UTF_8));
		// the user's connection manager is built anew with the file
		FlowEngine.getConnectionManager().clearAAC();
		// Maps the parts names in the flow XML to component classes; upload and download are
		// registered under literal names, and the tests use exactly those names as parts.
		FlowRunner.register(KintoneGetComponent.COMPONENT_NAME, KintoneGetComponent.class);
		FlowRunner.register(KintonePutComponent.COMPONENT_NAME, KintonePutComponent.class);
		FlowRunner.register(KintoneDeleteComponent.COMPONENT_NAME, KintoneDeleteComponent.class);
		FlowRunner.register(KintoneStatusUpdateComponent.COMPONENT_NAME, KintoneStatusUpdateComponent.class);
		FlowRunner.register("KintoneFileUpload", KintoneFileUploadComponent.class);
		FlowRunner.register("KintoneFileDownload", KintoneFileDownloadComponent.class);
		FlowRunner.register(KintoneSubtableGetComponent.COMPONENT_NAME, KintoneSubtableGetComponent.class);
		FlowRunner.register(KintoneSubtablePutComponent.COMPONENT_NAME, KintoneSubtablePutComponent.class);
		FlowRunner.register(KintoneSubtableDeleteComponent.COMPONENT_NAME, KintoneSubtableDeleteComponent.class);
	}

	@AfterClass
	public static void stop() {
		// Null when start failed before the server was built, so there is nothing to close.
		if (server != null) {
			server.close();
		}
	}

	/**
	 * A project of one flow: Start, then (given input fields) a Mapper that makes the CSV input a
	 * Record stream, then the component.
	 */
	private static Project flow(String startFields, String component) throws Exception {
		// Puts the Connection property right after the first '>', the end of the opening Component
		// tag: <Component parts="X"> becomes <Component parts="X"><Property
		// name="Connection">kintoneIT</Property>. This relies on no '>' appearing in an attribute,
		// which is why queries write &gt;.
		component = component.replaceFirst(">", "><Property name=\"Connection\">kintoneIT</Property>");
		// Pre-increment, so the first project is Kintone1.
		return Components.recordFlow("Kintone" + (++projects), startFields, component);
	}

	/**
	 * Returns the value as JSON text, so strings keep their quotes ("\"5\"") and arrays come back
	 * as JSON array text.
	 */
	private static String value(JsonObject record, String code) {
		return record.getAsJsonObject(code).get("value").toString();
	}

	/**
	 * Returns the App so a test can chain more setup such as process.
	 */
	private static KintoneServer.App itemsApp(long id) {
		return server.addApp(id, "Items" + id).field("Title", "SINGLE_LINE_TEXT").field("Qty", "NUMBER");
	}

	/** Adds records to an app through the server's own API, as a user of kintone would. */
	private static void seed(long appId, String... titleQty) throws Exception {
		// Each argument becomes one CSV line with a trailing newline, e.g. "Apple,1", "Pear,7"
		// gives "Apple,1\nPear,7\n"; the Put flow inserts them in argument order, so the tests
		// expect ids 1, 2, 3 in that order.
		String csv = String.join("\n", titleQty) + "\n";
		FlowRunner.run(flow("Title:String,Qty:String", "<Component parts=\"KintoneRecord(Put)\">"
				+ props("AppId", String.valueOf(appId), "Mode", "insert") + rowFields("Title:SINGLE_LINE_TEXT", "Qty:NUMBER")
				+ FlowRunner.output("Record", "Title:String", "Qty:String", "Id:Integer", "Revision:Integer") + "</Component>"),
				"Main", csv, null);
	}

	@Test
	public void putUpsertsByKey() throws Exception {
		itemsApp(1);
		seed(1, "Apple,1");
		// The third part "key" on Title makes upsert match existing records by Title, updating on
		// a match and inserting otherwise.
		Project p = flow("Title:String,Qty:String", "<Component parts=\"KintoneRecord(Put)\">"
				+ props("AppId", "1", "Mode", "upsert") + rowFields("Title:SINGLE_LINE_TEXT:key", "Qty:NUMBER")
				+ FlowRunner.output("Record", "Title:String", "Qty:String", "Id:Integer", "Revision:Integer") + "</Component>");
		// Apple exists and is updated (revision 2); Pear is new (record 2)
		assertEquals(List.of("Apple|5|1|2", "Pear|7|2|1"), rows(FlowRunner.run(p, "Main", "Apple,5\nPear,7\n", null)));
		// Records come back in id order, so index 0 is Apple and index 1 the new Pear.
		List<JsonObject> stored = server.records(1);
		assertEquals("\"5\"", value(stored.get(0), "Qty"));
		assertEquals("\"Pear\"", value(stored.get(1), "Title"));
	}

	@Test
	public void getSelectsByQueryAndFailsWhenNothingMatches() throws Exception {
		itemsApp(2);
		seed(2, "Apple,1", "Pear,7", "Plum,3");
		// The query is XML-escaped (&gt;); Qty >= 3 drops Apple, and the descending sort on Qty
		// gives Pear (7) before Plum (3); $id is the record id.
		String component = "<Component parts=\"KintoneRecord(Get)\">" + props("AppId", "2", "Query", "Qty &gt;= 3",
				"SortKey", "Qty", "SortType", "desc") + FlowRunner.output("Record", "$id:Integer", "Title:String", "Qty:Integer") + "</Component>";
		assertEquals(List.of("2|Pear|7", "3|Plum|3"), rows(FlowRunner.run(flow(null, component), "Main", null, null)));
		// Qty > 100 matches none of the three seeded records.
		Exception e = FlowRunner.failure(flow(null, component.replace("Qty &gt;= 3", "Qty &gt; 100")), "Main", null, null);
		// nothing found: message 2, NotFoundException's state
		assertEquals("2/2", error(e));
	}

	@Test
	public void deleteByKey() throws Exception {
		itemsApp(3);
		seed(3, "Apple,1", "Pear,7", "Plum,3");
		// Key mode deletes the record whose Title equals the row's Title.
		Project p = flow("Title:String", "<Component parts=\"KintoneRecord(Delete)\">" + props("AppId", "3", "Mode", "key")
				+ rowFields("Title:SINGLE_LINE_TEXT") + FlowRunner.output("Record", "Id:Integer", "Revision:Integer") + "</Component>");
		// The None row matches nothing and yields no output row rather than a failure; Apple (id
		// 1) and Plum (id 3) are removed at revision 1.
		assertEquals(List.of("1|1", "3|1"), rows(FlowRunner.run(p, "Main", "Apple\nPlum\nNone\n", null)));
		List<JsonObject> left = server.records(3);
		assertEquals(1, left.size());
		assertEquals("\"Pear\"", value(left.get(0), "Title"));
	}

	@Test
	public void deleteByKeyTakesARepeatedKeyOnce() throws Exception {
		itemsApp(5);
		seed(5, "Apple,1", "Pear,7");
		Project p = flow("Title:String", "<Component parts=\"KintoneRecord(Delete)\">" + props("AppId", "5", "Mode", "key")
				+ rowFields("Title:SINGLE_LINE_TEXT") + FlowRunner.output("Record", "Id:Integer", "Revision:Integer") + "</Component>");
		// the second Apple row finds its record already deleted
		assertEquals(List.of("1|1"), rows(FlowRunner.run(p, "Main", "Apple\nApple\n", null)));
		assertEquals(1, server.records(5).size());
	}

	@Test
	public void statusUpdateRunsProcessActions() throws Exception {
		// Initial status Open, with actions given as name:from:to, so Start moves Open to Doing
		// and Finish moves Doing to Done.
		itemsApp(4).process("Open", "Start:Open:Doing", "Finish:Doing:Done");
		seed(4, "Apple,1", "Pear,2");
		// The second input row leaves Assignee and Revision empty; both rows still end at revision
		// 3.
		Project p = flow("Id:Integer,Action:String,Assignee:String,Revision:Integer",
				"<Component parts=\"KintoneStatusUpdate\">" + props("AppId", "4")
				+ FlowRunner.output("Record", "Id:Integer", "Revision:Integer") + "</Component>");
		assertEquals(List.of("1|3", "2|3"), rows(FlowRunner.run(p, "Main", "1,Start,bob,1\n2,Start,,\n", null)));
		assertEquals("\"Doing\"", value(server.records(4).get(0), "Status"));
		// An assignee is stored as a JSON array of user objects with code and name.
		assertEquals("[{\"code\":\"bob\",\"name\":\"bob\"}]", value(server.records(4).get(0), "Assignee"));
		// "Start" is not an action of status Doing: kintone's answer becomes the component's API error
		Exception e = FlowRunner.failure(p, "Main", "1,Start,bob,\n", null);
		assertEquals("201/1", error(e));
	}

	@Test
	public void fileUploadGivesFileKeys() throws Exception {
		// Holds one file, and FilePath selects it with the *.txt wildcard.
		File dir = new File(home, "kintone-up");
		dir.mkdirs();
		Files.write(new File(dir, "a.txt").toPath(), "alpha".getBytes(StandardCharsets.UTF_8));
		Project p = flow(null, "<Component parts=\"KintoneFileUpload\">" + props("FilePath", dir.getPath() + "/*.txt")
				+ FlowRunner.output("Record", "FileKey:String", "Name:String", "Path:String", "Modified:Integer", "Size:Integer") + "</Component>");
		// Fields are joined by '|' in output order: 0 FileKey, 1 Name, 2 Path, 3 Modified, 4 Size.
		String[] row = rows(FlowRunner.run(p, "Main", null, null)).get(0).split("\\|");
		assertEquals("a.txt", row[1]);
		// 5 is the byte length of "alpha".
		assertEquals("5", row[4]);
		// The key from the output row fetches the uploaded bytes back from the server.
		assertArrayEquals("alpha".getBytes(StandardCharsets.UTF_8), server.file(row[0]));
		// The folder holds only a.txt, so *.csv matches nothing.
		Exception e = FlowRunner.failure(flow(null, "<Component parts=\"KintoneFileUpload\">" + props("FilePath", dir.getPath() + "/*.csv")
				+ FlowRunner.output("Record", "FileKey:String", "Name:String", "Path:String", "Modified:Integer", "Size:Integer") + "</Component>"),
				"Main", null, null);
		// no file matches: message 1, FileNotFoundException's state
		assertEquals("1/2", error(e));
	}

	/** With FileDelete, the files of every turn of a loop before the upload are deleted when the flow commits. */
	@Test
	public void fileUploadInALoopDeletesTheFilesOfEachTurn() throws Exception {
		// Only this test uses RecordLoop, so it is registered here.
		FlowRunner.register("RecordLoop", com.pelvonia.asteria.flowlibrary2.component.control.RecordLoopComponent.class);
		File dir = new File(home, "kintone-up-loop");
		dir.mkdirs();
		Files.write(new File(dir, "a.txt").toPath(), "alpha".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "b.txt").toPath(), "bravo".getBytes(StandardCharsets.UTF_8));
		// The mapping's output is of type property, so each record's Path replaces the upload's
		// FilePath (set to x.txt below) on that turn.
		String mapper = "<Component parts=\"Mapper\"><Property name=\"Mappings\"><m:Mapping name=\"Path\"><m:Input name=\"Path\" type=\"field\"/>"
				+ "<m:Output name=\"FilePath\" type=\"property\"/></m:Mapping></Property>" + FlowRunner.output("Record", "Path:String") + "</Component>";
		// One loop turn per CSV record, i.e. per path.
		String loop = "<Component parts=\"RecordLoop\">" + FlowRunner.output("CSV", "Path:String") + "</Component>";
		// Built with compile and chain rather than flow, so Connection is given among the props.
		Project p = FlowRunner.compile("KintoneLoop", FlowRunner.chain("Main", FlowRunner.output("CSV", "Path:String"), loop, mapper,
				"<Component parts=\"KintoneFileUpload\">" + props("Connection", "kintoneIT", "FilePath", "x.txt", "FileDelete", "true")
				+ FlowRunner.output("Record", "FileKey:String", "Name:String", "Path:String", "Modified:Integer", "Size:Integer") + "</Component>"));
		// Two input lines, so the loop takes two turns, one for a.txt and one for b.txt.
		FlowRunner.run(p, "Main", new File(dir, "a.txt").getPath() + "\n" + new File(dir, "b.txt").getPath() + "\n", null);
		// An empty listing shows that both turns' files were deleted at commit.
		assertArrayEquals(new String[0], dir.list());
	}

	/** Through a proxy with a user, the proxy gets its credentials as proxy authentication and the site its basic auth. */
	@Test
	public void proxyUserIsSentToTheProxyBesideTheSitesBasicAuth() throws Exception {
		// The handler runs on the HTTP server's threads while the test reads the list, hence a
		// concurrent list.
		List<String> seen = new java.util.concurrent.CopyOnWriteArrayList<>();
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Logs each request's Proxy-Authorization and Authorization headers; without proxy
		// credentials it answers 407 with a Basic challenge, and with them 502, so no request ever
		// reaches kintone.
		proxy.createContext("/", ex -> {
			String given = ex.getRequestHeaders().getFirst("Proxy-Authorization");
			seen.add(given + " " + ex.getRequestHeaders().getFirst("Authorization"));
			if (given == null) {
				ex.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
			}
			// -1 tells HttpServer that the response has no body.
			ex.sendResponseHeaders(given == null ? 407 : 502, -1);
			ex.close();
		});
		proxy.start();
		// The HTTPS proxy setting is global, so the previous value is kept and restored in
		// finally.
		ProxyManager.ProxyInfo before = ProxyManager.getHttpsProxy();
		// Points at the local proxy with user pat and password proxy-pw.
		ProxyManager.setHttpsProxy(new ProxyManager.ProxyInfo("127.0.0.1", proxy.getAddress().getPort(), "", "pat", "proxy-pw"));
		try {
			// A second connection, kintoneProxy, with site basic auth (site / site-pw) and
			// useProxy on.
			Files.write(new File(home, "_connections/kintone-proxy.acx").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<Definition xmlns=\"http://www.pelvonia.com/asteria/definitions\">\n"
					+ " <Struct type=\"KintoneConnection\" name=\"kintoneProxy\">\n"
					+ "  <Property name=\"url\">" + server.getUrl() + "</Property>\n"
					+ "  <Property name=\"auth\">PASSWORD</Property>\n"
					+ "  <Property name=\"loginName\">alice</Property>\n"
					+ "  <Property name=\"password\">" + Encrypt.encryptText("secret", "kintoneProxy") + "</Property>\n"
					+ "  <Property name=\"useBasicAuth\">true</Property>\n"
					+ "  <Property name=\"basicAuthLoginName\">site</Property>\n"
					+ "  <Property name=\"basicAuthPassword\">" + Encrypt.encryptText("site-pw", "kintoneProxy") + "</Property>\n"
					+ "  <Property name=\"timeout\">10000</Property>\n"
					+ "  <Property name=\"useProxy\">true</Property>\n"
					+ " </Struct>\n"
					+ "</Definition>\n").getBytes(StandardCharsets.UTF_8));
			// Cleared again so the newly written definition is read.
			FlowEngine.getConnectionManager().clearAAC();
			// the proxy answers without asking kintone
			FlowRunner.execute(Components.recordFlow("KintoneProxy", null, "<Component parts=\"KintoneRecord(Get)\">"
					+ props("Connection", "kintoneProxy", "AppId", "1") + FlowRunner.output("Record", "Title:String") + "</Component>"), "Main", null, null);
			// Both expected header values are "Basic " plus Base64 of "user:password".
			Base64.Encoder b64 = Base64.getEncoder();
			// Checks the last request, the one sent after any 407 challenge, which should carry
			// both credentials.
			assertEquals("Basic " + b64.encodeToString("pat:proxy-pw".getBytes(StandardCharsets.UTF_8)) + " Basic "
					+ b64.encodeToString("site:site-pw".getBytes(StandardCharsets.UTF_8)), seen.get(seen.size() - 1));
		} finally {
			ProxyManager.setHttpsProxy(before);
			proxy.stop(0);
		}
	}

	@Test
	public void fileDownloadWritesTheFile() throws Exception {
		// putFile returns the key the download component asks for.
		String key = server.putFile("b.txt", "bravo".getBytes(StandardCharsets.UTF_8));
		// The folder is not made here; the file read below shows the download created it.
		File dir = new File(home, "kintone-down");
		Project p = flow(null, "<Component parts=\"KintoneFileDownload\">"
				+ props("FileKey", key, "FilePath", dir.getPath() + "/b.txt") + "</Component>");
		FlowRunner.run(p, "Main", null, null);
		assertEquals("bravo", new String(Files.readAllBytes(new File(home, "kintone-down/b.txt").toPath()), StandardCharsets.UTF_8));
		// the destination is a folder
		Exception e = FlowRunner.failure(flow(null, "<Component parts=\"KintoneFileDownload\">"
				+ props("FileKey", key, "FilePath", dir.getPath()) + "</Component>"), "Main", null, null);
		// message 1, FolderAlreadyExistException's state
		assertEquals("1/2", error(e));
	}

	/** App 10+n with a subtable Lines (Item, Qty) on record 1, rows added by the subtable put component. */
	private static void subtableApp(long appId, String rows) throws Exception {
		// Gives the app a Title field and a subtable Lines with Item and Qty columns.
		server.addApp(appId, "Orders").field("Title", "SINGLE_LINE_TEXT").subtable("Lines", "Item:SINGLE_LINE_TEXT", "Qty:NUMBER");
		// Inserts Order1 as record 1, which is the RecordNumber that subtablePut and the subtable
		// tests address.
		FlowRunner.run(flow("Title:String", "<Component parts=\"KintoneRecord(Put)\">" + props("AppId", String.valueOf(appId), "Mode", "insert")
				+ rowFields("Title:SINGLE_LINE_TEXT") + FlowRunner.output("Record", "Title:String", "Id:Integer", "Revision:Integer")
				+ "</Component>"), "Main", "Order1\n", null);
		// Adds the given CSV rows to record 1's Lines in add mode.
		FlowRunner.run(subtablePut(appId, "add"), "Main", rows, null);
	}

	private static Project subtablePut(long appId, String mode) throws Exception {
		// Item is marked as key, so update mode finds subtable rows by Item.
		return flow("Item:String,Qty:String", "<Component parts=\"KintoneSubtablePut\">" + props("AppId", String.valueOf(appId),
				"RecordNumber", "1", "SubtableName", "Lines", "Mode", mode) + rowFields("Item:SINGLE_LINE_TEXT:key", "Qty:NUMBER") + "</Component>");
	}

	/**
	 * Walks the first record's Lines rows in order and gives "Item=Qty;" for each, e.g.
	 * "Pen=2;Ink=4;".
	 */
	private static String lines(long appId) {
		StringBuilder sb = new StringBuilder();
		for (com.google.gson.JsonElement row : server.records(appId).get(0).getAsJsonObject("Lines").getAsJsonArray("value")) {
			JsonObject v = row.getAsJsonObject().getAsJsonObject("value");
			sb.append(v.getAsJsonObject("Item").get("value").getAsString()).append('=')
					.append(v.getAsJsonObject("Qty").get("value").getAsString()).append(';');
		}
		return sb.toString();
	}

	@Test
	public void subtablePutAddsAndUpdatesRows() throws Exception {
		subtableApp(11, "Pen,2\n");
		assertEquals("Pen=2;", lines(11));
		FlowRunner.run(subtablePut(11, "add"), "Main", "Ink,4\n", null);
		FlowRunner.run(subtablePut(11, "update"), "Main", "Pen,9\n", null);
		// Update changes Pen in place and keeps its position ahead of the added Ink.
		assertEquals("Pen=9;Ink=4;", lines(11));
	}

	@Test
	public void subtableGetOutputsRowsAndFailsWithoutParent() throws Exception {
		subtableApp(12, "Pen,2\nInk,4\n");
		String component = "<Component parts=\"KintoneSubtableGet\">" + props("AppId", "12", "RecordNumber", "1",
				"SubtableName", "Lines") + FlowRunner.output("Record", "Item:String", "Qty:Integer") + "</Component>";
		assertEquals(List.of("Pen|2", "Ink|4"), rows(FlowRunner.run(flow(null, component), "Main", null, null)));
		// ">1<" matches only the RecordNumber value (AppId is ">12<"), so the record number
		// becomes 99, for which no record exists.
		Exception e = FlowRunner.failure(flow(null, component.replace(">1<", ">99<")), "Main", null, null);
		// no parent record numbered 99: message 2
		assertEquals("2/0", error(e));
	}

	@Test
	public void subtableDeleteByKey() throws Exception {
		subtableApp(13, "Pen,2\nInk,4\nPad,1\n");
		Project p = flow("Item:String", "<Component parts=\"KintoneSubtableDelete\">" + props("AppId", "13", "RecordNumber", "1",
				"SubtableName", "Lines", "Mode", "key") + rowFields("Item:SINGLE_LINE_TEXT") + "</Component>");
		// Key mode deletes the subtable row whose Item is Ink, leaving the other two in order.
		FlowRunner.run(p, "Main", "Ink\n", null);
		assertEquals("Pen=2;Pad=1;", lines(13));
	}
}
