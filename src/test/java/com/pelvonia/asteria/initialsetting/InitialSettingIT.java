package com.pelvonia.asteria.initialsetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvonia.asteria.testutil.Http;
import com.pelvonia.asteria.testutil.IfxService;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The initial setting pages (InitialSettingServlet at /initialsetting of the shipped
 * initialsetting.ifx) on a fresh data folder.
 */
public class InitialSettingIT {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static IfxService service;

	@BeforeClass
	public static void start() throws Exception {
		service = IfxService.start(tmp.getRoot(), "initialsetting.ifx", 28080);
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

	@Test(timeout = 120000)
	public void configureUnpacksTheDataFolderFromTheInstall() throws Exception {
		File data = new File(tmp.getRoot(), "newdata");
		String[] r = call("POST", "/initialsetting/configure", "{\"system\":{\"dataDir\":\"" + data.getPath() + "\",\"port\":21000},"
				+ "\"license\":{\"key\":\"\"},\"contract\":{},\"newuser\":{}}");
		// unpacked from the archive beside the install folder (temporary/archives/1000/0/home/home-1000.0.zip);
		// without a key no licence is written, and the settings end at the missing asu password (so
		// the install's bootstrap.properties is left as it is)
		assertTrue(r[1], new File(data, "system/license").isDirectory() && !new File(data, "system/license/license.txt").exists());
		assertTrue(r[1], r[1].contains("\"failure\"") && r[1].contains("because \\\"password\\\" is null"));
	}
}
