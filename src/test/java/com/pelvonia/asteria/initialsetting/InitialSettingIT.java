package com.pelvonia.asteria.initialsetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvonia.asteria.security.aac.AACRestClient;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.testutil.Framework;
import com.pelvonia.asteria.testutil.Http;
import com.pelvonia.asteria.testutil.Install;
import com.pelvonia.asteria.testutil.IfxService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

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
	public void configureRefusesAFolderThatIsNotEmpty() throws Exception {
		File used = tmp.newFolder("used");
		new File(used, "file.txt").createNewFile();
		String[] r = call("POST", "/initialsetting/configure", "{\"system\":{\"dataDir\":\"" + used.getPath() + "\",\"port\":21000},"
				+ "\"license\":{\"key\":\"\"},\"contract\":{},\"newuser\":{}}");
		assertTrue(r[1], r[1].contains("Specified data folder already exists"));
	}

	@Test(timeout = 240000)
	public void configureSetsUpAnEmptyFolderWhoseServicesStartOnTheMovedPorts() throws Exception {
		File data = new File(tmp.newFolder("configured"), "data");
		// configure writes the data folder, base port and done-flag into the install's bootstrap.properties
		Path boot = new File(Install.HOME, "../boot/bin/bootstrap.properties").toPath();
		byte[] shipped = Files.readAllBytes(boot);
		try {
			// what the page sends with a base port of 21000, no licence key and no contract
			String[] r = call("POST", "/initialsetting/configure", "{\"system\":{\"dataDir\":\"" + data.getPath() + "\",\"port\":21000,"
					+ "\"asuPassword\":\"rootpw\"},\"license\":{\"key\":\"\"},\"contract\":{\"user\":\"\",\"password\":\"\"},\"newuser\":{}}");
			assertTrue(r[1], r[1].contains("\"success\""));
			// unpacked from the archive beside the install folder (temporary/archives/1000/0/home/home-1000.0.zip)
			assertTrue(new File(data, "system/license").isDirectory() && !new File(data, "system/license/license.txt").exists());
			String props = Files.readString(boot);
			assertTrue(props, props.contains("data.dir=" + data.getPath()) && props.contains("port.base.no=21000") && props.contains("execute.initial.settings=no"));
			assertTrue(Files.readString(new File(data, "system/conf/maintenance.xconf").toPath()).contains("dir=\"" + data.getPath() + "/log\""));
			// configure then ends the service through its control port
			for (long end = System.currentTimeMillis() + 30000; service.isAlive() && System.currentTimeMillis() < end; Thread.sleep(300)) {
				// waits for the service to end
			}
			assertFalse(service.output(), service.isAlive());
		} finally {
			Files.write(boot, shipped);
		}
		// the folder set up starts the AAC service on its moved port (21384 is 1384 above base 20000),
		// which takes the asu password given; the flow service's ports moved the same way
		assertTrue(Files.readString(new File(data, "system/conf/flowservice.ifx").toPath()).contains("<param name=\"port\">22381</param>"));
		Framework aac = Framework.start(data, "aac.ifx", Files.readString(new File(data, "system/conf/aac.ifx").toPath()), 22384);
		try {
			assertEquals("asu", new AACRestClient("http://127.0.0.1:22384").getUser("/", "asu", new Password("rootpw".toCharArray())).getName());
		} finally {
			aac.stop();
			service = IfxService.start(tmp.getRoot(), "initialsetting.ifx", 28080, "com.pelvonia.asteria.framework.MainInitialSetting");
		}
	}
}
