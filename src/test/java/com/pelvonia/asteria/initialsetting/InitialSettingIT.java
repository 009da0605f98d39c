package com.pelvonia.asteria.initialsetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvonia.asteria.security.aac.AACRestClient;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.testutil.Http;
import com.pelvonia.asteria.testutil.Install;
import com.pelvonia.asteria.testutil.IfxService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The initial setting pages (InitialSettingServlet at /initialsetting of the shipped
 * initialsetting.ifx, run by framework.MainInitialSetting) on a fresh data folder.
 */
public class InitialSettingIT {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static IfxService service;

	@BeforeClass
	public static void start() throws Exception {
		service = IfxService.start(tmp.getRoot(), "initialsetting.ifx", 28080, "com.pelvonia.asteria.framework.MainInitialSetting");
	}

	@AfterClass
	public static void stop() throws Exception {
		if (service != null) {
			service.stop();
		}
	}

	private static String[] call(String method, String path, String json) throws Exception {
		// the JSON bodies start with "{", which Http sends as application/json
		return Http.send(Http.open(method, service.url(path), null, null), json);
	}

	@Test(timeout = 120000)
	public void opensThePageWithTheDefaultDataFolderAndNothingToLoad() throws Exception {
		String[] page = call("GET", "/initialsetting/", null);
		assertEquals(page[1], "200", page[0]);
		assertTrue(page[1], page[1].contains("<h1>Initial settings</h1>") && page[1].contains("fetch('configure'"));
		String[] path = call("GET", "/initialsetting/path", null);
		assertTrue(path[1], path[1].contains("\"success\"") && path[1].matches("(?s).*\"path\":\"[^\"]*asteriahome\".*"));
		// a fresh install has no bootstrap.properties naming a data folder
		assertEquals("{}", call("GET", "/initialsetting/load", null)[1].trim());
	}

	@Test(timeout = 120000)
	public void configureByGetNeitherReportsSuccessNorEndsTheService() throws Exception {
		String[] r = call("GET", "/initialsetting/configure", null);
		assertFalse(r[1], r[1].contains("\"success\""));
		// configure ends the service 2 s after its answer
		Thread.sleep(4000);
		assertTrue(service.output(), service.isAlive());
	}

	@Test(timeout = 120000)
	public void configureRefusesAFolderThatIsNotEmpty() throws Exception {
		File used = tmp.newFolder("used");
		new File(used, "file.txt").createNewFile();
		String[] r = call("POST", "/initialsetting/configure", "{\"system\":{\"dataDir\":\"" + used.getPath() + "\",\"port\":21000},"
				+ "\"license\":{\"key\":\"\"},\"contract\":{},\"newuser\":{}}");
		assertTrue(r[1], r[1].contains("Specified data folder already exists"));
	}

	@Test(timeout = 300000)
	public void configureSetsUpAnEmptyFolderWhoseSupervisorStartsTheServicesOnTheMovedPorts() throws Exception {
		File data = new File(tmp.newFolder("configured"), "data");
		// configure writes the data folder, base port and done-flag into the install's bootstrap.properties
		Path boot = new File(Install.HOME, "../boot/bin/bootstrap.properties").toPath();
		byte[] shipped = Files.readAllBytes(boot);
		try {
			// what the page sends with a base port of 23000, no licence key and no contract
			String[] r = call("POST", "/initialsetting/configure", "{\"system\":{\"dataDir\":\"" + data.getPath() + "\",\"port\":23000,"
					+ "\"asuPassword\":\"rootpw\"},\"license\":{\"key\":\"\"},\"contract\":{\"user\":\"\",\"password\":\"\"},\"newuser\":{}}");
			assertTrue(r[1], r[1].contains("\"success\""));
			// unpacked from the archive beside the install folder (temporary/archives/1000/0/home/home-1000.0.zip)
			assertTrue(new File(data, "system/license").isDirectory() && !new File(data, "system/license/license.txt").exists());
			String props = Files.readString(boot);
			assertTrue(props, props.contains("data.dir=" + data.getPath()) && props.contains("port.base.no=23000") && props.contains("execute.initial.settings=no"));
			assertTrue(Files.readString(new File(data, "system/conf/maintenance.xconf").toPath()).contains("dir=\"" + data.getPath() + "/log\""));
			// configure then ends the service through its control port
			for (long end = System.currentTimeMillis() + 30000; service.isAlive() && System.currentTimeMillis() < end; Thread.sleep(300)) {
				// waits for the service to end
			}
			assertFalse(service.output(), service.isAlive());
		} finally {
			Files.write(boot, shipped);
		}
		// each port moved to the base plus its last four digits: the flow service's, the standalone
		// control port, and those the supervisor uses to stop the SFTP service and the data storage
		File conf = new File(data, "system/conf");
		String flowservice = Files.readString(new File(conf, "flowservice.ifx").toPath());
		assertTrue(flowservice, flowservice.contains("<param name=\"port\">24381</param>") && flowservice.contains("<control port=\"32899\">"));
		String sftp = Files.readString(new File(conf, "amx/sftpservice.amx").toPath());
		assertTrue(sftp, sftp.contains("start -adminPort 32822\"") && sftp.contains("stop -adminPort 32822\""));
		assertTrue(Files.readString(new File(conf, "amx/internaldatastorage.amx").toPath()).contains("Control asteria_internal shutdown"));
		assertTrue(Files.readString(new File(conf, "connections/asconnections.xconf").toPath()).contains("localhost:32001/asteriadb2"));

		// the supervisor, as the README starts it, starts the folder's services on their moved ports
		File out = new File(tmp.getRoot(), "asmon.out");
		Process monitor = Install.startMonitor(data, out);
		try {
			String started = Install.awaitMonitorStarted(monitor, out, 120);
			assertTrue(started, started.contains("No effective license for FlowService."));
			// the AAC service takes the asu password given; the console and the scheduler answer (each
			// may still be opening its port when the supervisor reports its process started)
			for (String url : new String[] {"http://127.0.0.1:24384/", "http://127.0.0.1:31080/mc/login/", "http://127.0.0.1:24383/"}) {
				Http.await(url, () -> Files.readString(out.toPath()));
			}
			assertEquals("asu", new AACRestClient("http://127.0.0.1:24384").getUser("/", "asu", new Password("rootpw".toCharArray())).getName());
			assertEquals("200", Http.send(Http.open("GET", "http://127.0.0.1:31080/mc/login/", null, null), null)[0]);
			assertEquals("404", Http.send(Http.open("GET", "http://127.0.0.1:24383/", null, null), null)[0]);
			// and ends them through its moved control port
			String said = Install.run(90, null, List.of("-Dasteria.data.home=" + data.getPath()), "com.pelvonia.asteria.monitor.Control", "shutdown");
			assertTrue(said, said.contains("(localhost:32899)") && said.contains("Server stopped."));
			assertTrue(monitor.waitFor(60, TimeUnit.SECONDS));
		} finally {
			monitor.descendants().forEach(ProcessHandle::destroyForcibly);
			monitor.destroyForcibly();
			service = IfxService.start(tmp.getRoot(), "initialsetting.ifx", 28080, "com.pelvonia.asteria.framework.MainInitialSetting");
		}
	}
}
