package com.pelvonia.asteria.flowmetrics;

import static org.junit.Assert.assertTrue;

import com.pelvonia.asteria.testutil.Framework;
import com.pelvonia.asteria.testutil.Install;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A flow metrics process under framework.Main without the standard licence: the accepter's licence
 * check turns the metrics worker off in the data folder's flowmetrics.xconf.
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
}
