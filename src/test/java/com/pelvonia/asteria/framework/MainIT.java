/*
 * Runs framework.Main in its own process on the shipped flowservice.ifx with a fresh data folder.
 * It checks that the framework starts, reports the missing licence on the console and in
 * log/framework.log, and prints no control server start line.
 */
package com.pelvonia.asteria.framework;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvonia.asteria.testutil.Install;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainIT {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsItsConfigurationThenRefusesWithoutLicence() throws Exception {
		File data = Install.newDataFolder(tmp.getRoot());
		// Main gets console mode, the .ifx name, the install home and the data folder as its
		// arguments.
		String out = Install.run(120, null, Collections.emptyList(), "com.pelvonia.asteria.framework.Main",
				"-console", "flowservice.ifx", Install.HOME.getPath(), data.getPath());

		// the process id comes from the .ifx, the lines from its logger
		assertTrue(out, out.contains("AFRM_I_3001: Framework started (id=FlowService)."));
		assertTrue(out, out.contains("AFRM_E_1004: No effective license for FlowService."));
		// Without a licence, the control server's start line must not appear in the output.
		assertFalse(out, out.contains("Starting the control server ...OK"));
		// The licence error must also reach the log file in the data folder, not only the console.
		String log = new String(Files.readAllBytes(new File(data, "log/framework.log").toPath()), StandardCharsets.UTF_8);
		assertTrue(log, log.contains("AFRM_E_1004"));
	}
}
