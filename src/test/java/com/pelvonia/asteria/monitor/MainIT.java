/*
 * Starts the monitor's Main in its own JVM in console mode, with a fresh data folder passed as a
 * Java option. It then checks the output for the settings and control-port messages, for three
 * processes taken from the shipped amx files, and for a FlowService process that stops at its
 * licence check.
 */
package com.pelvonia.asteria.monitor;

import static org.junit.Assert.assertTrue;

import com.pelvonia.asteria.testutil.Install;

import java.io.File;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainIT {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void startsTheServicesOfTheShippedAmxFilesAndItsFlowServiceRefusesWithoutLicence() throws Exception {
		File data = Install.newDataFolder(tmp.getRoot());
		String out = Install.run(120, "ASMON_I_3024", Collections.emptyList(),
				"com.pelvonia.asteria.monitor.Main", "-console", "-addjavaoptions:-Dasteria.data.home=" + data.getPath());

		// Each assertion passes the whole output as its message, so a failure shows everything the
		// monitor printed.
		assertTrue(out, out.contains("ASMON_I_3005: Settings read."));
		assertTrue(out, out.contains("ASMON_I_3007: Control port opened."));
		// the shipped asmon.xconf takes its processes from the amx files: AAC, console and scheduler start
		for (String process : new String[] {"AccessControl", "ManagementConsole", "Scheduler"}) {
			assertTrue(out, out.contains("ASMON_I_3023: Process " + process + " started."));
		}
		// the FlowService process runs framework.Main, which ends at its licence check
		assertTrue(out, out.contains("ASMON_I_3021: Starting process FlowService."));
		assertTrue(out, out.contains("No effective license for FlowService."));
		// Either of the two endings is accepted for the FlowService process.
		assertTrue(out, out.contains("Process FlowService went down while starting.")
				|| out.contains("Process FlowService stopped while starting."));
	}
}
