package com.pelvonia.asteria.flowmetrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvonia.asteria.flowengine2.server.configuration.ServerXconf;
import com.pelvonia.asteria.flowmetrics.connection.SQLConnectionProvider;
import com.pelvonia.asteria.flowmetrics.connection.StatementManager;
import com.pelvonia.asteria.flowmetrics.framework.FlowMetricsAccepter;
import com.pelvonia.asteria.flowmetrics.framework.MetricsAccepter;
import com.pelvonia.asteria.flowmetrics.model.FlowMetrics;
import com.pelvonia.asteria.flowmetrics.model.FlowMetricsSummary;
import com.pelvonia.asteria.flowmetrics.rdb.CombinedFlowMetricsSummaryBuilder;
import com.pelvonia.asteria.flowmetrics.rdb.FlowMetricsLogsTable;
import com.pelvonia.asteria.flowmetrics.rdb.FlowMetricsSummaryBuilder;
import com.pelvonia.asteria.flowmetrics.rdb.FlowMetricsSummaryBuilderFromLogs;
import com.pelvonia.asteria.flowmetrics.rdb.FlowMetricsSummaryTable;
import com.pelvonia.asteria.flowmetrics.rdb.TableManager;
import com.pelvonia.asteria.flowmetrics.restserveces.FlowMetricsRestService;
import com.pelvonia.asteria.flowmetrics.services.FlowMetricsSummarizeRequest;
import com.pelvonia.asteria.hsqldb.DataStorageControl;
import com.pelvonia.asteria.testutil.FlowRunner;
import com.pelvonia.asteria.testutil.FlowService;
import com.pelvonia.asteria.testutil.Framework;
import com.pelvonia.asteria.testutil.Http;
import com.pelvonia.asteria.testutil.IfxService;
import com.pelvonia.asteria.testutil.Install;
import com.pelvonia.asteria.util.archive.Zip;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.hsqldb.server.Server;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A flow metrics process under framework.Main without the standard licence: the accepter's licence
 * check turns the metrics worker off in the data folder's flowmetrics.xconf. Below the check, the
 * metrics store of an HSQL data storage gets its tables, the logs of flow runs and their daily
 * summary.
 */
public class FlowMetricsIT {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void withoutLicenceTheWorkerIsTurnedOff() throws Exception {
		File data = Install.newDataFolder(tmp.getRoot());
		String ifx = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<framework xmlns=\"http://www.pelvonia.com/asteria/framework\">\n"
				+ "  <logconf>logsetting.xconf</logconf>\n"
				+ "  <processes watchinterval=\"2000\">\n"
				+ "    <process id=\"FlowMetrics\" timeout=\"0\" queuesize=\"16\">\n"
				+ "      <accepter class=\"com.pelvonia.asteria.flowmetrics.framework.FlowMetricsAccepter\" pool=\"1\" max=\"1\"/>\n"
				+ "      <worker class=\"com.pelvonia.asteria.flowmetrics.framework.FlowMetricsWorker\" pool=\"1\" max=\"1\" add=\"0\"/>\n"
				+ "    </process>\n"
				+ "  </processes>\n"
				+ "</framework>\n";
		Framework metrics = Framework.start(data, "flowmetrics.ifx", ifx, 0);
		metrics.stop();

		String xconf = new String(Files.readAllBytes(new File(data, "system/conf/flowmetrics.xconf").toPath()),
				StandardCharsets.UTF_8);
		assertTrue(xconf + "\n" + metrics.output(), xconf.matches("(?s).*<worker enable=\"false\"\\s*/>.*"));
	}

	private static FlowMetrics run(String flow, int status, long startedAt, long millis) {
		FlowMetrics fm = new FlowMetrics();
		fm.setFlowName(flow);
		fm.setTriggerType("schedule");
		fm.setTriggerName("nightly");
		fm.setRequestId(flow + startedAt);
		fm.setStatus(status);
		fm.setEndComponentName("End1");
		fm.setStartedAt(startedAt);
		fm.setFinishedAt(startedAt + millis);
		return fm;
	}

	@Test
	public void storesFlowRunsAndSummarizesThemBelowTheCheck() throws Exception {
		String url = "jdbc:hsqldb:file:" + new File(tmp.getRoot(), "flowmetricsdb").getPath() + ";shutdown=true";
		new TableManager(url, "sa", "").create();

		FlowRunner.start(); // the program's logging, as the metrics process has it
		FlowMetricsLogsTable logs = new FlowMetricsLogsTable(new StatementManager(new SQLConnectionProvider(url, "sa", "")));
		long day = 1700006400000L; // 2023-11-15T00:00:00Z
		assertTrue(logs.insert(run("asu.p.f1", 0, day + 3600000, 200)));
		assertTrue(logs.insert(run("asu.p.f1", 0, day + 7200000, 400)));
		assertTrue(logs.insert(run("asu.p.f1", 2, day + 10800000, 600)));
		logs.term();

		try (Connection con = DriverManager.getConnection(url, "sa", "")) {
			FlowMetricsSummaryBuilderFromLogs builder = new FlowMetricsSummaryBuilderFromLogs(con);
			builder.setProject("asu", "p");
			builder.setAggregateType(FlowMetricsSummaryBuilder.AggregateType.Day);
			builder.setStatus(FlowMetricsSummaryBuilder.StatusCondition.SUCCESS);
			List<FlowMetricsSummary> summary = builder.execute();
			assertEquals(1, summary.size());
			FlowMetricsSummary s = summary.get(0);
			assertEquals("asu.p.f1", s.getFlowName());
			assertEquals("20231115", s.getDayString());
			assertEquals(2, s.getCount());
			assertEquals(300, s.getAverageTimeMillis());
			assertEquals(200, s.getMinTimeMillis());
			assertEquals(400, s.getMaxTimeMillis());
		}
	}

	/** A period with no end takes the runs from the summary boundary on from the logs. */
	@Test
	public void aPeriodWithNoEndTakesTheLogsFromTheBoundaryOn() throws Exception {
		String url = "jdbc:hsqldb:file:" + new File(tmp.getRoot(), "flowmetricsdb").getPath() + ";shutdown=true";
		new TableManager(url, "sa", "").create();

		FlowRunner.start();
		FlowMetricsLogsTable logs = new FlowMetricsLogsTable(new StatementManager(new SQLConnectionProvider(url, "sa", "")));
		assertTrue(logs.insert(run("asu.p.f1", 0, 1700006400000L + 3600000, 200))); // 2023-11-15T01:00:00Z
		logs.term();

		try (Connection con = DriverManager.getConnection(url, "sa", "")) {
			CombinedFlowMetricsSummaryBuilder builder = new CombinedFlowMetricsSummaryBuilder(con, LocalDateTime.of(2023, 11, 14, 0, 0));
			builder.setAggregateType(FlowMetricsSummaryBuilder.AggregateType.Day);
			builder.setPeriod(LocalDateTime.of(2023, 11, 1, 0, 0), null);
			List<FlowMetricsSummary> summary = builder.execute();
			assertEquals(1, summary.size());
			assertEquals(1, summary.get(0).getCount());
		}
	}

	/** A month found both in the summary and in the logs keeps the shortest and longest run of both. */
	@Test
	public void aMonthInBothSummaryAndLogsKeepsBothExtremes() throws Exception {
		String url = "jdbc:hsqldb:file:" + new File(tmp.getRoot(), "flowmetricsdb").getPath() + ";shutdown=true";
		new TableManager(url, "sa", "").create();

		FlowRunner.start();
		FlowMetricsLogsTable logs = new FlowMetricsLogsTable(new StatementManager(new SQLConnectionProvider(url, "sa", "")));
		assertTrue(logs.insert(run("asu.p.f1", 0, 1700006400000L + 3600000, 300))); // 2023-11-15T01:00:00Z
		logs.term();

		try (Connection con = DriverManager.getConnection(url, "sa", "")) {
			FlowMetricsSummary hour = new FlowMetricsSummary();
			hour.setFlowName("asu.p.f1");
			hour.setTriggerType("schedule");
			hour.setTriggerName("nightly");
			hour.setDayString("2023111001");
			hour.setCount(1);
			hour.setAverageTimeMillis(100);
			hour.setMinTimeMillis(100);
			hour.setMaxTimeMillis(100);
			hour.setStatus("0");
			new FlowMetricsSummaryTable(con).insertAll(Collections.singletonList(hour));

			CombinedFlowMetricsSummaryBuilder builder = new CombinedFlowMetricsSummaryBuilder(con, LocalDateTime.of(2023, 11, 14, 0, 0));
			builder.setAggregateType(FlowMetricsSummaryBuilder.AggregateType.Month);
			builder.setPeriod(LocalDateTime.of(2023, 11, 1, 0, 0), null);
			List<FlowMetricsSummary> summary = builder.execute();
			assertEquals(1, summary.size());
			assertEquals(2, summary.get(0).getCount());
			assertEquals(100, summary.get(0).getMinTimeMillis());
			assertEquals(300, summary.get(0).getMaxTimeMillis());
		}
	}

	/** Dropping the metrics tables and their history leaves the other tables of the store's schema. */
	@Test
	public void dropKeepsTheSchemasOtherTables() throws Exception {
		String url = "jdbc:hsqldb:file:" + new File(tmp.getRoot(), "flowmetricsdb").getPath() + ";shutdown=true";
		TableManager tables = new TableManager(url, "sa", "");
		tables.create();
		try (Connection c = DriverManager.getConnection(url, "sa", "")) {
			c.createStatement().executeUpdate("CREATE TABLE orders (id INT)");
			c.createStatement().executeUpdate("INSERT INTO orders VALUES (1)");
		}
		tables.drop();
		assertEquals(1, count(url, "SELECT COUNT(*) FROM orders"));
		assertEquals(1, count(url, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'"));
	}

	/** The number of the store's rows that the query counts. */
	private static int count(String url, String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(url, "sa", ""); ResultSet rs = c.createStatement().executeQuery(sql)) {
			return rs.next() ? rs.getInt(1) : 0;
		}
	}

	/** The metrics store started as its amx starts it, the data in the data folder, on the port; its URL. */
	private static String startStore(File data, String port) throws Exception {
		String args = Framework.shipped("amx/0302FlowMetricsDataStorage.amx").replaceFirst("(?s).*<execute [^>]* args=\"([^\"]+)\".*", "$1");
		Server.main(args.replace("data/", data.getPath() + "/").replace("29101", port).split(" "));
		return "jdbc:hsqldb:hsql://localhost:" + port + "/flowmetricsdb";
	}

	/** The shipped flow service with its metrics accepter below the licence check (server.xconf for the API login). */
	private FlowService startService(File data) throws Exception {
		ServerXconf server = new ServerXconf(ServerXconf.getFile(new File(data, "system/license")));
		server.add(ServerXconf.PROP_SERVER_ID, "0123456789abcdef0123456789abcdef");
		server.add(ServerXconf.PROP_SERVER_NAME, "testserver");
		server.save();
		return FlowService.start(tmp.getRoot(), "Hello", FlowRunner.chain("Main", ""),
				ifx -> ifx.replace(FlowMetricsAccepter.class.getName(), MetricsAccepter.class.getName()));
	}

	/** Runs Hello's Main the given times with FlowExec and waits until the store holds as many successful runs. */
	private static void runAndAwaitStored(FlowService service, String url, int runs) throws Exception {
		for (int i = 0; i < runs; i++) {
			Install.run(90, null, Collections.emptyList(), "com.pelvonia.asteria.flowengine2.thinclient.app.FlowExec",
					"-host:127.0.0.1", "-port:" + service.port, "-user:/asu", "-project:Hello", "-flow:Main");
		}
		String stored = "SELECT COUNT(*) FROM flow_metrics_logs WHERE flow_name = '/asu.Hello.Main' AND status = '0'";
		for (long end = System.currentTimeMillis() + 30000; count(url, stored) < runs && System.currentTimeMillis() < end;) {
			Thread.sleep(300);
		}
		assertEquals(service.output(), runs, count(url, stored));
	}

	/**
	 * A data folder as initial settings unpack it from the install's home archive holds the shipped
	 * connections: with the store on its shipped port and no connection written by hand, three runs
	 * are stored and charted.
	 */
	@Test(timeout = 300000)
	public void theInstallersDataFolderHoldsTheMetricsConnection() throws Exception {
		FlowRunner.start();
		File data = new File(tmp.getRoot(), "data");
		Zip.decompressPartial(new File(Install.HOME, "../temporary/archives/1000/0/home/home-1000.0.zip").getPath(), "", data.getPath() + "/");
		String url = startStore(data, "29101");
		IfxService aac = IfxService.start(tmp.getRoot(), "aac.ifx", 21384);
		FlowService service = startService(data);
		try {
			runAndAwaitStored(service, url, 3);
			String session = Http.sessionId(Http.send(Http.open("POST", service.url("/api/auth/login.json"), null, null), "userName=asu&password=")[1]);
			String today = LocalDate.now().toString();
			String[] chart = Http.send(Http.open("GET", service.url("/api/flowmetrics/logs/showChart.json?aggrigate=Day&start=" + today
					+ "&end=" + today), "X-As-SessionId", session), null);
			assertTrue(chart[1], chart[1].contains("\"count\":[{\"name\":\"/asu.Hello.Main\",\"values\":[{\"value\":3}]}]"));
		} finally {
			service.stop();
			aac.stop();
			new DataStorageControl().shutdown("flowmetricsdb", "29101");
		}
	}

	/**
	 * The shipped flow service with its metrics process (its accepter below the licence check) and
	 * the shipped warp_metrics entry, the store started as its amx starts it: each run of a flow is
	 * stored, /rest/flowmetrics summarizes the runs and /api/flowmetrics charts the summary, as the
	 * console's metrics page reads it through /mcapi/flowmetrics.
	 */
	@Test(timeout = 300000)
	public void theFlowServiceStoresEachRunSummarizesAndCharts() throws Exception {
		FlowRunner.start(); // this JVM's data folder, before the program's classes below settle one
		File data = Install.newDataFolder(tmp.getRoot());
		String port = String.valueOf(Framework.freePort());
		String url = startStore(data, port);
		File connections = new File(data, "system/conf/connections/asconnections.xconf");
		connections.getParentFile().mkdirs();
		Files.write(connections.toPath(), Framework.shipped("connections/asconnections.xconf").replace("29101", port).getBytes(StandardCharsets.UTF_8));
		IfxService aac = IfxService.start(tmp.getRoot(), "aac.ifx", 21384);
		FlowService service = startService(data);
		IfxService mc = null;
		try {
			runAndAwaitStored(service, url, 2);

			FlowMetricsSummarizeRequest request = new FlowMetricsSummarizeRequest(); // today's runs too
			FlowMetricsRestService.getSchedulerAction(service.url(""), request, FlowMetricsRestService.Method.summarize).run();
			assertEquals(0, count(url, "SELECT COUNT(*) FROM flow_metrics_logs"));
			assertEquals(2, count(url, "SELECT SUM(run_count) FROM flow_metrics_summary"));

			String session = Http.sessionId(Http.send(Http.open("POST", service.url("/api/auth/login.json"), null, null), "userName=asu&password=")[1]);
			String today = LocalDate.now().toString();
			String[] chart = Http.send(Http.open("GET", service.url("/api/flowmetrics/logs/showChart.json?aggrigate=Day&start=" + today
					+ "&end=" + today), "X-As-SessionId", session), null);
			assertTrue(chart[1], chart[1].contains("\"count\":[{\"name\":\"/asu.Hello.Main\",\"values\":[{\"value\":2}]}]"));
			String[] wrong = Http.send(Http.open("GET", service.url("/api/flowmetrics/logs/showChart.json?start=yesterday"), "X-As-SessionId", session), null);
			assertTrue(wrong[0] + wrong[1], wrong[1].contains("\"code\":2306"));

			// the console's metrics page: its licence check stays (the message), and the call its
			// script makes to the console's own web API gives the runs
			mc = IfxService.start(tmp.getRoot(), "mc.ifx", 28080);
			String mcSession = Http.sessionId(Http.send(Http.open("POST", mc.url("/mcapi/auth/login.json"), null, null), "userName=asu&password=")[1]);
			String[] page = Http.send(Http.open("GET", mc.url("/mc/flow_status/metrics"), "Cookie", "MCAPISESSION=" + URLEncoder.encode(
					"{\"id\":\"" + mcSession + "\",\"userName\":\"/asu\",\"serverName\":\"testserver\"}", "UTF-8")), null);
			assertTrue(page[1], page[1].contains("<h1>Flow Metrics</h1>") && page[1].contains("This page needs a licence")
					&& page[1].contains("<a href=\"/mc/flow_status/metrics\">"));
			String[] runs = Http.send(Http.open("GET", mc.url("/mcapi/flowmetrics/logs/showChart.json?aggrigate=Day&start=" + today
					+ "&end=" + today), "X-As-SessionId", mcSession), null);
			assertTrue(runs[1], runs[1].contains("\"count\":[{\"name\":\"/asu.Hello.Main\",\"values\":[{\"value\":2}]}]"));
		} finally {
			if (mc != null) {
				mc.stop();
			}
			service.stop();
			aac.stop();
			new DataStorageControl().shutdown("flowmetricsdb", port);
		}
	}
}
