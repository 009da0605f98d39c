package com.pelvonia.asteria.flowmetrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvonia.asteria.flowmetrics.connection.SQLConnectionProvider;
import com.pelvonia.asteria.flowmetrics.connection.StatementManager;
import com.pelvonia.asteria.flowmetrics.model.FlowMetrics;
import com.pelvonia.asteria.flowmetrics.model.FlowMetricsSummary;
import com.pelvonia.asteria.flowmetrics.rdb.FlowMetricsLogsTable;
import com.pelvonia.asteria.flowmetrics.rdb.FlowMetricsSummaryBuilder;
import com.pelvonia.asteria.flowmetrics.rdb.FlowMetricsSummaryBuilderFromLogs;
import com.pelvonia.asteria.flowmetrics.rdb.TableManager;
import com.pelvonia.asteria.testutil.FlowRunner;
import com.pelvonia.asteria.testutil.Framework;
import com.pelvonia.asteria.testutil.Install;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import org.junit.Rule;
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
}
