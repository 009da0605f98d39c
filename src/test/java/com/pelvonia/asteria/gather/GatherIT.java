package com.pelvonia.asteria.gather;

import static org.junit.Assert.assertTrue;

import com.pelvonia.asteria.testutil.Framework;
import com.pelvonia.asteria.testutil.Install;

import java.io.File;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A gather process under framework.Main (GatherAccepter with GatherWorkerInterpreter) makes its
 * statistics store in the data folder and writes what its script yields every interval; the
 * statistics fetch command reads the values back.
 */
public class GatherIT {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void gathersAScriptValueIntoItsStore() throws Exception {
		gathers42("GatherWorkerInterpreter", "        <param name=\"interpreter.source\">6 * 7</param>\n");
	}

	/** An external command with the empty directory setting runs in the current directory. */
	@Test
	public void gathersACommandsOutputWithNoDirectoryGiven() throws Exception {
		gathers42("GatherWorkerExternalCommand", "        <param name=\"external.exec.command\">echo 42</param>\n"
				+ "        <param name=\"external.exec.dir\"></param>\n"
				+ "        <param name=\"external.result.regexp\">([0-9]+)</param>\n");
	}

	/** Runs the given gather worker for a few intervals; the statistics fetch command reads 42 back from its store. */
	private void gathers42(String worker, String params) throws Exception {
		File data = Install.newDataFolder(tmp.getRoot());
		String ifx = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<framework xmlns=\"http://www.pelvonia.com/asteria/framework\">\n"
				+ "  <logconf>logsetting.xconf</logconf>\n"
				+ "  <processes watchinterval=\"2000\">\n"
				+ "    <process id=\"Gather\" timeout=\"0\" queuesize=\"4\">\n"
				+ "      <accepter class=\"com.pelvonia.asteria.gather.GatherAccepter\" pool=\"1\" max=\"1\">\n"
				+ "        <param name=\"interval\">1</param>\n"
				+ "      </accepter>\n"
				+ "      <worker class=\"com.pelvonia.asteria.gather." + worker + "\" pool=\"1\" max=\"1\" add=\"0\">\n"
				+ "        <param name=\"database.filename\">load.db</param>\n"
				+ "        <param name=\"database.datasource.1.name\">load</param>\n"
				+ "        <param name=\"database.datasource.1.type\">GAUGE</param>\n"
				+ "        <param name=\"database.archive.1.type\">LAST</param>\n"
				+ "        <param name=\"database.archive.1.steps\">1</param>\n"
				+ "        <param name=\"database.archive.1.rows\">600</param>\n"
				+ params
				+ "      </worker>\n"
				+ "    </process>\n"
				+ "  </processes>\n"
				+ "</framework>\n";
		Framework gather = Framework.start(data, "gather.ifx", ifx, 0);
		Thread.sleep(5000);
		gather.stop();

		File store = new File(data, "data/statistics/load.db");
		assertTrue(gather.output(), store.isFile());
		String fetch = Install.run(60, null, Collections.emptyList(), "com.pelvonia.asteria.statistics.command.Main",
				"fetch", store.getPath(), "LAST", "RANGE:1min", "STEP:1");
		assertTrue(fetch + "\n" + gather.output(), fetch.contains(" 42.0"));
	}
}
