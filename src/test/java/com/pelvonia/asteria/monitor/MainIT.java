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
	public void readsItsSettingsAndItsFlowServiceRefusesWithoutLicence() throws Exception {
		File data = Install.newDataFolder(tmp.getRoot());
		String out = Install.run(120, "while starting.", Collections.emptyList(),
				"com.pelvonia.asteria.monitor.Main", "-console", "-addjavaoptions:-Dasteria.data.home=" + data.getPath());

		assertTrue(out, out.contains("ASMON_I_3005: Settings read."));
		assertTrue(out, out.contains("ASMON_I_3007: Control port opened."));
		// the FlowService process of asmon.xconf runs framework.Main, which ends at its licence check
		assertTrue(out, out.contains("ASMON_I_3021: Starting process FlowService."));
		assertTrue(out, out.contains("No effective license for FlowService."));
		assertTrue(out, out.contains("Process FlowService went down while starting.")
				|| out.contains("Process FlowService stopped while starting."));
	}
}
