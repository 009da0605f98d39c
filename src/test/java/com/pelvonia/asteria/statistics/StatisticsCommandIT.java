/*
 * Runs the statistics command tool through Install.run, one separate headless JVM per subcommand,
 * on a store in a temporary folder. The store must exist before update, and update must come
 * before info, fetch and graph read it back. Each step is checked by the text the tool prints. The
 * graph step also scans the written PNG for a pixel in the line's colour.
 */
package com.pelvonia.asteria.statistics;

import static org.junit.Assert.assertTrue;

import com.pelvonia.asteria.testutil.Install;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The statistics command tool (statistics.command.Main create, update, fetch, info, graph) on a
 * store the test makes.
 */
public class StatisticsCommandIT {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String statistics(String... args) throws Exception {
		// Headless AWT lets the graph subcommand draw a PNG with no display.
		return Install.run(60, null, Collections.singletonList("-Djava.awt.headless=true"),
				"com.pelvonia.asteria.statistics.command.Main", args);
	}

	@Test
	public void createUpdateFetchInfoAndGraph() throws Exception {
		String db = new File(tmp.getRoot(), "requests.db").getPath();
		String png = new File(tmp.getRoot(), "requests.png").getPath();

		assertTrue(statistics("create", db, "STEP:60", "START:1700000000", "DS:req:GAUGE:0:1000:120",
				"AR:AVERAGE:1:10", "AR:MAX:2:10").contains("Creating " + db));
		// Four values, one 60-second step apart; the last time, 1700000220, is what info must
		// report in parentheses.
		statistics("update", db, "1700000040:10", "1700000100:20", "1700000160:30", "1700000220:40");

		String info = statistics("info", db);
		assertTrue(info, info.contains("(1700000220)") && info.contains("Step: 60")
				&& info.contains("DataSource: req (Gauge)") && info.contains("Archive: Average (1,10)")
				&& info.contains("Archive: Max (2,10)"));

		// each minute holds the value given for it
		String fetch = statistics("fetch", db, "AVERAGE", "START:1700000000", "END:1700000280", "STEP:60", "TIMEZONE:UTC");
		assertTrue(fetch, fetch.contains("Data Source         req"));
		// (?s) lets .* cross line ends, so the four rows must appear in this order; \s after each
		// value keeps 10.0 from matching a longer number.
		assertTrue(fetch, fetch.matches("(?s).*2023/11/14 22:14:00 10\\.0\\s.*2023/11/14 22:15:00 20\\.0\\s"
				+ ".*2023/11/14 22:16:00 30\\.0\\s.*2023/11/14 22:17:00 40\\.0\\s.*"));

		String graph = statistics("graph", "DEF:" + db + ":req:AVERAGE:r", "LINE:r:#FF0000:requests", "TITLE:Requests",
				"START:1700000000", "END:1700000280", "WIDTH:300", "HEIGHT:120", "TYPE:png", "FILE:" + png);
		assertTrue(graph, graph.contains("Writing " + png));
		BufferedImage image = ImageIO.read(new File(png));
		boolean red = false;
		for (int x = 0; x < image.getWidth() && !red; x++) {
			for (int y = 0; y < image.getHeight() && !red; y++) {
				// Masking off the alpha byte compares only RGB with the LINE colour #FF0000; both
				// loops stop at the first match.
				red = (image.getRGB(x, y) & 0xFFFFFF) == 0xFF0000;
			}
		}
		assertTrue("the line is drawn in its colour", red);

		// a store that is not there
		String missing = statistics("info", new File(tmp.getRoot(), "none.db").getPath());
		assertTrue(missing, missing.contains("Can not open database"));
	}
}
