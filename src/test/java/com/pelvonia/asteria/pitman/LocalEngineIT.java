package com.pelvonia.asteria.pitman;

import static org.junit.Assert.assertTrue;

import com.pelvonia.asteria.testutil.FlowRunner;
import com.pelvonia.asteria.testutil.Install;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The desktop's local flow engine (ClientEngine) with the install folder's
 * i18n/en/conf/pitman.properties, started in the install folder as the desktop starts it, through
 * the console runner pitman.ConsoleApp.
 */
public class LocalEngineIT {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 120000)
	public void startsWithTheInstalledSettingsAndRefusesComponentsWithoutALicence() throws Exception {
		File data = Install.newDataFolder(tmp.getRoot());
		File project = new File(tmp.getRoot(), "p1.xfp");
		Files.write(project.toPath(), FlowRunner.project("p1", FlowRunner.chain("f1", "")).getBytes(StandardCharsets.UTF_8));
		// the local user's home that pitman.properties names (AAC_HOME), made at the engine's start
		File home = new File(Install.HOME, "data/home");
		org.apache.commons.io.FileUtils.deleteDirectory(home);
		File out = tmp.newFile("out.txt");
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dasteria.data.home=" + data.getPath(), "-cp", "lib/*", ConsoleApp.class.getName(), project.getPath(), "f1",
				"-conf:i18n/en/conf/pitman.properties").directory(Install.HOME).redirectErrorStream(true).redirectOutput(out).start();
		assertTrue(p.waitFor(100, TimeUnit.SECONDS));
		String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		// the engine starts; without a licence the components that require one (Start among them) are not registered, so the flow is refused
		assertTrue(text, text.contains("Engine initialize: ") && home.isDirectory());
		assertTrue(text, text.contains("FLCP_E_2016") && text.contains("[Class=Start]") && text.contains("Flow not found: p1.f1"));
	}
}
