/*
 * Integration tests of the management web API, run against one AAC service and one flow service
 * that are started once for the whole class. Before the flow service starts, a server.xconf is
 * written into the data folder. Then a login as asu yields a session id, which every test reuses.
 * Tests reach the API through call and ok, which send that id in the X-As-SessionId header. Many
 * tests change a setting and then read it back. All tests share the same running service and data
 * folder, so settings written by one test stay visible to the others.
 */
package com.pelvonia.asteria.mc.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvonia.asteria.flowengine2.server.configuration.ServerXconf;
import com.pelvonia.asteria.testutil.FlowRunner;
import com.pelvonia.asteria.testutil.FlowService;
import com.pelvonia.asteria.testutil.Http;
import com.pelvonia.asteria.testutil.IfxService;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The management web API (/api of the shipped flowservice.ifx) against the service started as
 * {@link FlowService} starts it.
 */
public class ManagementApiIT {
	/**
	 * A class rule, so the folder and the services' data in it outlive each test and are deleted
	 * only after the whole class.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set in startService and shared by every test. session holds the logged-in id of the asu
	 * user.
	 */
	private static FlowService service;
	private static IfxService aac;
	private static String session;

	/**
	 * The AAC service must start first, because the login at the end of this method goes through
	 * it. The server.xconf file must exist before FlowService.start so that the engine reads it.
	 */
	@BeforeClass
	public static void startService() throws Exception {
		// the AAC service that the management API logs users in with
		aac = IfxService.start(tmp.getRoot(), "aac.ifx", 21384);
		// server.xconf as the server engine writes it at its start, which lies behind the licence check
		ServerXconf server = new ServerXconf(ServerXconf.getFile(new File(tmp.getRoot(), "data/system/license")));
		// The name written here is what readsServerInformationAndRefusesACallWithoutLogin later
		// finds in the server data.
		server.add(ServerXconf.PROP_SERVER_ID, "0123456789abcdef0123456789abcdef");
		server.add(ServerXconf.PROP_SERVER_NAME, "testserver");
		server.save();
		service = FlowService.start(tmp.getRoot(), "Hello", FlowRunner.chain("Main", ""));
		// asu logs in with an empty password.
		String[] login = call("POST", "/api/auth/login.json", null, "userName=asu&password=&getRole=true");
		// On failure, the message carries both the response body and the service's output, which
		// helps show why startup or login went wrong.
		assertEquals(login[1] + "\n" + service.output(), "200", login[0]);
		session = Http.sessionId(login[1]);
	}

	@AfterClass
	public static void stopService() throws Exception {
		// JUnit runs this method even when startService threw, so either service may still be
		// null.
		if (service != null) {
			service.stop();
		}
		if (aac != null) {
			aac.stop();
		}
	}

	/** Returns the status and the body of a call; a form body is sent when one is given. */
	private static String[] call(String method, String path, String sessionId, String form) throws Exception {
		// Returns a two-element array: the status as text at index 0 and the body at index 1.
		return Http.send(Http.open(method, service.url(path), "X-As-SessionId", sessionId), form);
	}

	/** Asserts a successful call and returns its body. */
	private static String ok(String method, String path, String sessionId, String body) throws Exception {
		// Success needs both an HTTP 200 and a JSON status of success. A failure message names the
		// path and gives the body.
		String[] r = call(method, path, sessionId, body);
		assertEquals(path + ": " + r[1], "200", r[0]);
		assertTrue(r[1], r[1].contains("\"status\":\"success\""));
		return r[1];
	}

	@Test(timeout = 120000)
	public void readsServerInformationAndRefusesACallWithoutLogin() throws Exception {
		assertTrue(ok("GET", "/api/flowservice/server/get.json", session, null).contains("\"name\":\"testserver\""));
		assertTrue(ok("GET", "/api/server/info/show.json", session, null).contains("\"installationDirectory\""));
		// Without a session the call is answered with code 3001, and the server's name must not
		// leak into the body.
		String[] r = call("GET", "/api/flowservice/server/get.json", null, null);
		assertTrue(r[0] + r[1], r[1].contains("\"code\":3001") && !r[1].contains("testserver"));
	}

	@Test(timeout = 120000)
	public void changesProxySettings() throws Exception {
		// The password p is sent here, and the read-back below must not echo it as a quoted value.
		String http = "{\"serverName\":\"proxy.example\",\"port\":8080,\"realm\":\"r\",\"userName\":\"u\",\"password\":\"p\"}";
		String ftp = "{\"serverName\":\"\",\"port\":0,\"userName\":\"\",\"proxyType\":\"\"}";
		ok("POST", "/api/proxy/set.json", session, "{\"http\":" + http + ",\"https\":" + http + ",\"ftp\":" + ftp + ",\"sftp\":" + ftp + "}");
		String got = ok("GET", "/api/proxy/get.json", session, null);
		assertTrue(got, got.contains("\"http\":{\"serverName\":\"proxy.example\",\"port\":8080"));
		assertTrue(got, !got.contains("\"p\""));
	}

	@Test(timeout = 120000)
	public void changesMailSettings() throws Exception {
		ok("POST", "/api/mail/configuration/set.json", session, "{\"configuration\":{\"mailNotificationEnabled\":true,"
				+ "\"serverName\":\"smtp.example\",\"port\":2525,\"fromMailAddress\":\"a@example\",\"toMailAddress\":\"b@example\","
				+ "\"mailSubject\":\"alert\",\"authenticationType\":\"NONE\"}}");
		String got = ok("GET", "/api/mail/configuration/get.json", session, null);
		assertTrue(got, got.contains("\"serverName\":\"smtp.example\"") && got.contains("\"port\":2525"));
	}

	@Test(timeout = 120000)
	public void changesTheMailConnectionAlone() throws Exception {
		// The second set sends only connection. The read-back shows it was stored even without the
		// other fields.
		ok("POST", "/api/mail/configuration/set.json", session, "{\"configuration\":{\"serverName\":\"smtp.example\",\"authenticationType\":\"NONE\"}}");
		ok("POST", "/api/mail/configuration/set.json", session, "{\"configuration\":{\"connection\":\"alerts\"}}");
		String got = ok("GET", "/api/mail/configuration/get.json", session, null);
		assertTrue(got, got.contains("\"connection\":\"alerts\""));
	}

	@Test(timeout = 120000)
	public void keepsThePopSslSettingWhenOnlyThePasswordChanges() throws Exception {
		ok("POST", "/api/mail/configuration/set.json", session, "{\"configuration\":{\"serverName\":\"smtp.example\",\"authenticationType\":\"POP before SMTP\","
				+ "\"pop3ServerName\":\"pop.example\",\"usePopOverSsl\":true,\"useStartTlsForPop\":true,\"userName\":\"u\",\"password\":\"p\"}}");
		// Only the password changes here, and the body leaves out both SSL flags. They must still
		// read true afterward.
		ok("POST", "/api/mail/configuration/set.json", session, "{\"configuration\":{\"authenticationType\":\"POP before SMTP\",\"password\":\"p2\"}}");
		String got = ok("GET", "/api/mail/configuration/get.json", session, null);
		assertTrue(got, got.contains("\"usePopOverSsl\":true") && got.contains("\"useStartTlsForPop\":true"));
	}

	@Test(timeout = 120000)
	public void listsCertificatesUsersAndRoles() throws Exception {
		ok("GET", "/api/certificate/server/ca/list.json", session, null);
		ok("GET", "/api/certificate/client/ca/list.json", session, null);
		assertTrue(ok("GET", "/api/account/user/list.json", session, null).contains("\"asu\""));
		assertTrue(ok("GET", "/api/account/role/list.json", session, null).contains("\"name\":\"developer\""));
		assertTrue(ok("GET", "/api/account/role/permission/list.json", session, null).contains("\"setting_proxy\""));
	}

	@Test(timeout = 120000)
	public void aDeveloperReadsButDoesNotChangeSettings() throws Exception {
		// Creates user dev1 in domain / with the developer role. The role list checked in
		// listsCertificatesUsersAndRoles includes this role.
		ok("POST", "/api/account/user/create.json", session, "domain=/&userName=dev1&password=devpw&role=developer");
		String login = ok("POST", "/api/auth/login.json", null, "userName=dev1&password=devpw&getRole=true");
		assertTrue(login, login.contains("developer") && login.contains("mcRoleEnable-") && login.contains("tools_account"));
		String dev = Http.sessionId(login);
		ok("GET", "/api/proxy/get.json", dev, null);
		// The developer may read the proxy settings but not write them, and the write is refused
		// with code 3102.
		String[] r = call("POST", "/api/proxy/set.json", dev, "{}");
		assertTrue(r[0] + r[1], r[1].contains("\"code\":3102"));
	}

	@Test(timeout = 120000)
	public void readsTheSettingsOfEachPartOfTheFlowService() throws Exception {
		// For each process name, the response must hold an object under that name as its key.
		for (String part : new String[] {"flowEngine", "httpListener", "httpsListener", "pollingService", "flowDesignerListener"}) {
			assertTrue(part, ok("GET", "/api/flowservice/configuration/get.json?process=" + part, session, null).contains("\"" + part + "\":{"));
		}
		String engine = ok("GET", "/api/flowservice/configuration/get.json?process=flowEngine", session, null);
		// Checks the engine values the shipped configuration gives, using the key spelling the API
		// returns.
		assertTrue(engine, engine.contains("\"recoveryInteval\":300") && engine.contains("\"highPriorityThreadMaxSize\":8"));
	}

	@Test(timeout = 120000)
	public void drawsTheFlowStatusGraphFromTheStatisticsOfTheService() throws Exception {
		// the service writes ID.stat and ID_PROCESS.stat; its ID here is "unknown", as it is FlowService only where
		// the supervisor or the standalone part names it, both behind the licence check
		File statistics = new File(tmp.getRoot(), "data/data/statistics");
		// With an empty suffix, unknown.stat is copied to FlowService.stat. With the engine
		// suffix, unknown_FlowService-Engine.stat is copied to
		// FlowService_FlowService-Engine.stat. Files.copy fails if a target already exists, so
		// this can run only once per data folder.
		for (String name : new String[] {"", "_FlowService-Engine"}) {
			Files.copy(new File(statistics, "unknown" + name + ".stat").toPath(), new File(statistics, "FlowService" + name + ".stat").toPath());
		}
		String[] r = call("GET", "/api/flow/statistics/image/download?type=memory,count", session, null);
		assertEquals(r[1], "200", r[0]);
		// The PNG signature puts the letters PNG right after its first byte, so characters 1 to 3
		// of the body identify the image.
		assertEquals("PNG", r[1].substring(1, 4));
	}

	@Test(timeout = 120000)
	public void calendarsNeedTheSchedulerService() throws Exception {
		String[] r = call("GET", "/api/calendar/list.json", session, null);
		// Code 5106 names the Scheduler, because no scheduler service runs beside this flow
		// service.
		assertTrue(r[0] + r[1], r[1].contains("\"code\":5106") && r[1].contains("Scheduler"));
	}

	@Test(timeout = 120000)
	public void keepsTheMaskedParametersOfAGenericConnectionThatAnUpdateLeavesOut() throws Exception {
		ok("POST", "/api/connection/create.json?ownerType=system", session,
				"{\"generic\":{\"name\":\"keeps\",\"parameters\":{\"host\":\"h1\"},\"maskedParameters\":{\"secret\":\"s1\"}}}");
		// The update leaves out maskedParameters. The show call lists masked parameters by name
		// only, so finding secret still there proves it was kept.
		ok("POST", "/api/connection/update.json?type=generic&name=keeps&ownerType=system", session, "{\"generic\":{\"parameters\":{\"host\":\"h2\"}}}");
		String got = ok("GET", "/api/connection/show.json?type=generic&name=keeps&ownerType=system", session, null);
		assertTrue(got, got.contains("\"host\":\"h2\"") && got.contains("\"maskedParameters\":[\"secret\"]"));
	}

	@Test(timeout = 120000)
	public void keepsTheServerCertificateWhenItsReplacementCannotBeImported() throws Exception {
		// Creates a server certificate with CN old and secret1 as both the store and key password.
		ok("POST", "/api/certificate/server/create.json", session,
				"{\"certificate\":{\"password\":\"secret1\",\"privateKeyPassword\":\"secret1\",\"O\":\"o\",\"CN\":\"old\"}}");
		// Bytes that are not a key store must fail to import and leave the old certificate in
		// place.
		String[] r = importServerCertificate("not a key store".getBytes(StandardCharsets.UTF_8));
		assertTrue(r[0] + r[1], !r[1].contains("\"status\":\"success\""));
		assertTrue(ok("POST", "/api/certificate/server/show.json", session, "password=secret1").contains("\"CN\":\"old\""));
		// the store itself, whose key password is its password, is a replacement that imports
		Path store;
		// Files.walk is closed by the try block. get throws if no my_server.store was written
		// anywhere under the folder.
		try (Stream<Path> files = Files.walk(tmp.getRoot().toPath())) {
			store = files.filter(f -> f.endsWith("my_server.store")).findFirst().get();
		}
		// The existing store imports successfully, and because it holds the same certificate, CN
		// still reads old.
		r = importServerCertificate(Files.readAllBytes(store));
		assertTrue(r[0] + r[1], r[1].contains("\"status\":\"success\""));
		assertTrue(ok("POST", "/api/certificate/server/show.json", session, "password=secret1").contains("\"CN\":\"old\""));
	}

	/** Posts the import form of the server certificate with the given file (password secret1 for all). */
	private static String[] importServerCertificate(byte[] file) throws Exception {
		// The multipart body is built by hand: three text fields, each holding secret1, then the
		// file part, all separated by the boundary b93 with CRLF line ends.
		HttpURLConnection c = Http.open("POST", service.url("/api/certificate/server/import.json"), "X-As-SessionId", session);
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b93");
		try (OutputStream o = c.getOutputStream()) {
			for (String field : new String[] {"filePassword", "password", "privateKeyPassword"}) {
				o.write(("--b93\r\nContent-Disposition: form-data; name=\"" + field + "\"\r\n\r\nsecret1\r\n").getBytes(StandardCharsets.UTF_8));
			}
			o.write(("--b93\r\nContent-Disposition: form-data; name=\"certFile\"; filename=\"replacement.p12\"\r\n"
					+ "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			o.write(file);
			// The closing boundary ends with two dashes, which marks the end of the form.
			o.write("\r\n--b93--\r\n".getBytes(StandardCharsets.UTF_8));
		}
		// The body has already been written above, so no form is passed.
		return Http.send(c, null);
	}
}
