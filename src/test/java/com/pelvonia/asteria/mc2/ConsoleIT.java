package com.pelvonia.asteria.mc2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvonia.asteria.flowengine2.server.configuration.ServerXconf;
import com.pelvonia.asteria.testutil.Framework;
import com.pelvonia.asteria.testutil.Http;
import com.pelvonia.asteria.testutil.IfxService;
import com.pelvonia.asteria.testutil.Install;
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.asteria.version.ProductInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The management console (/mc of the shipped mc.ifx, FrontServlet) with its web API (/mcapi) in
 * the same MC-HTTPD process, and the AAC service it logs users in with.
 */
public class ConsoleIT {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static IfxService aac;
	private static IfxService mc;
	private static String cookie;
	private static String sessionId;
	private static String[] loginPage;

	@BeforeClass
	public static void startConsole() throws Exception {
		aac = IfxService.start(tmp.getRoot(), "aac.ifx", 21384);
		// server.xconf as the server engine writes it at its start, which lies behind the licence check
		ServerXconf server = new ServerXconf(ServerXconf.getFile(new File(tmp.getRoot(), "data/system/license")));
		server.add(ServerXconf.PROP_SERVER_ID, "0123456789abcdef0123456789abcdef");
		server.add(ServerXconf.PROP_SERVER_NAME, "testserver");
		server.save();
		mc = IfxService.start(tmp.getRoot(), "mc.ifx", 28080);
		// a browser's first request: the login page, before any call of the web API
		loginPage = call("GET", "/mc/login/", null);
		String[] login = call("POST", "/mcapi/auth/login.json", "userName=asu&password=&getRole=true");
		assertEquals(login[1] + "\n" + mc.output(), "200", login[0]);
		sessionId = Http.sessionId(login[1]);
		// the login page's script keeps the session in this cookie
		cookie = "MCAPISESSION=" + URLEncoder.encode("{\"id\":\"" + sessionId + "\",\"userName\":\"/asu\",\"serverName\":\"testserver\"}", "UTF-8");
	}

	@AfterClass
	public static void stopConsole() throws Exception {
		if (mc != null) {
			mc.stop();
		}
		if (aac != null) {
			aac.stop();
		}
	}

	/** Returns the status, the body and the Location header of a call (redirects are not followed). */
	private static String[] call(String method, String path, String form) throws Exception {
		HttpURLConnection c = Http.open(method, mc.url(path), "Cookie", cookie);
		c.setInstanceFollowRedirects(false);
		return Http.send(c, form);
	}

	/** Every page that PageInfoFactory lists (but the login page), by its console URL and title. */
	private static final String[][] PAGES = {
			{ "/account/index", "Account" },
			{ "/account/mcrole_list", "Account" },
			{ "/calendar/index", "Calendar" },
			{ "/connection/index?type=rdb", "RDB Connection" },
			{ "/connection/index?type=http", "HTTP Connection" },
			{ "/connection/index?type=ftp", "FTP Connection" },
			{ "/connection/index?type=smtp", "SMTP Connection" },
			{ "/connection/index?type=pop3", "POP3 Connection" },
			{ "/connection/index?type=imap4", "IMAP4 Connection" },
			{ "/connection/index?type=queue", "Queue Connection" },
			{ "/connection/index?type=jndi", "JNDI Connection" },
			{ "/connection/index?type=NotesConnection", "NotesConnectionConnections" },
			{ "/connection/index?type=neocore", "Neocore Connection" },
			{ "/connection/index?type=generic", "Common Connection" },
			{ "/flow_service/all", "Flow Settings" },
			{ "/ftp_setting/get", "FTP Settings" },
			{ "/settings/mc", "MC Settings" },
			{ "/sftp_setting/get", "SFTP Settings" },
			{ "/scheduler_setting/get", "MC Settings" },
			{ "/flow_status/request", "Request List" },
			{ "/flow_status/status", "Status List" },
			{ "/flow_status/statistics", "Checkpoint Statistics" },
			{ "/flow_status/context", "Context List" },
			{ "/flow_status/server", "Server List" },
			{ "/flow_status/graph", "Graph" },
			{ "/flow_status/flow", "Flow List" },
			{ "/flow_status/metrics", "Flow Metrics" },
			{ "/checkpoint/status", "Status List" },
			{ "/checkpoint/statistics", "Checkpoint Statistics" },
			{ "/checkpoint/server", "Server List" },
			{ "/log_search/system", "System Log" },
			{ "/log_search/application", "Application Log" },
			{ "/log_setting/system", "System Log Settings" },
			{ "/log_setting/purge", "Log Purge" },
			{ "/log_setting/application", "Application Log Settings" },
			{ "/maintenance/index", "Maintenance" },
			{ "/notification/index", "Notification" },
			{ "/password/index", "Password" },
			{ "/proxy/index", "Proxy" },
			{ "/service/index", "Service" },
			{ "/ssl/server_cert", "Server Certificate" },
			{ "/ssl/server_auth", "Client Certification Authority" },
			{ "/system/server", "Server Info" },
			{ "/system/license", "License Info" },
			{ "/system/contract", "Contract Info" },
			{ "/system/restore", "Restore" },
			{ "/trigger/index?type=url", "URL Trigger" },
			{ "/trigger/index?type=schedule", "Schedule Trigger" },
			{ "/trigger/index?type=soap", "SOAP Trigger" },
			{ "/trigger/index?type=ftp", "FTP Trigger" },
			{ "/trigger/index?type=mail", "Mail Trigger" },
			{ "/trigger/index?type=queue", "Message Queue Trigger" },
			{ "/version/browse", "Version Browse" },
			{ "/version/history", "Version History" },
			{ "/update/version", "Update Version" },
			{ "/update/patch", "Update Patch" },
			{ "/update/adapter", "Update Adapter" },
	};

	/**
	 * Pages that end in the program's own error here, by URL start and message: the Neocore connection
	 * page, as no such connection type is defined (the other types' page is named by the type, e.g.
	 * NotesConnection); the contract page reads the root domain's contract account, which a bare data
	 * folder has not (set_contract writes it); the trigger pages need
	 * the licence names of com/pelvonia/asteria/license/TriggerLicense.properties. The connection pages,
	 * the console settings page and the server page read the install folder's webapps/mc and the
	 * boot/bin/bootstrap.properties beside it, which the build ships.
	 */
	private static final String[][] REFUSED = {
			{ "/connection/index?type=neocore", "begin 0, end -1" },
			{ "/system/contract", "because \"dataMap\" is null" },
			{ "/trigger/", "Failed to initialize TriggerLicenseProvider" } };

	@Test(timeout = 120000)
	public void theLoginPageOpensWithoutLoginAndOtherPagesLeadToIt() throws Exception {
		String saved = cookie;
		cookie = null;
		try {
			String[] login = loginPage;
			assertEquals(login[1], "200", login[0]);
			assertTrue(login[1], login[1].contains("<title>Login - Management Console</title>")
					&& login[1].contains("action=\"/mcapi/auth/login.json\""));
			String[] page = call("GET", "/mc/proxy/index", null);
			assertEquals("302", page[0]);
			assertTrue(page[2], page[2].endsWith("/mc/login/"));
		} finally {
			cookie = saved;
		}
	}

	@Test(timeout = 300000)
	public void opensEachListedPage() throws Exception {
		for (String[] page : PAGES) {
			String[] r = call("GET", "/mc" + page[0], null);
			assertEquals(page[0] + ": " + r[1], "200", r[0]);
			String refusal = null;
			for (String[] refused : REFUSED) {
				if (page[0].startsWith(refused[0])) {
					refusal = refused[1];
					break;
				}
			}
			if (refusal != null) {
				assertTrue(page[0] + ": " + r[1], r[1].contains(refusal));
			} else {
				assertTrue(page[0] + ": " + r[1], r[1].contains("<title>" + page[1] + " - Management Console</title>")
						&& r[1].contains("<h1>" + page[1] + "</h1>") && r[1].contains("testserver - /asu"));
			}
		}
	}

	/** A user without the account tools' role (a developer) gets the role list page without the roles. */
	@Test(timeout = 120000)
	public void theRoleListPageNeedsTheAccountToolsRole() throws Exception {
		String[] user = Http.send(Http.open("POST", mc.url("/mcapi/account/user/create.json"), "X-As-SessionId", sessionId),
				"domain=/&userName=dev2&password=devpw&role=developer");
		assertEquals(user[1], "200", user[0]);
		String login = Http.send(Http.open("POST", mc.url("/mcapi/auth/login.json"), null, null), "userName=dev2&password=devpw&getRole=true")[1];
		String saved = cookie;
		cookie = "MCAPISESSION=" + URLEncoder.encode("{\"id\":\"" + Http.sessionId(login) + "\",\"userName\":\"/dev2\",\"serverName\":\"testserver\"}", "UTF-8");
		try {
			String[] page = call("GET", "/mc/account/mcrole_list", null);
			assertEquals(page[1], "200", page[0]);
			assertTrue(page[1], page[1].contains("<h1>Account</h1>") && !page[1].contains("<ul class=\"roles\">"));
		} finally {
			cookie = saved;
		}
	}

	/** The page the OAuth provider sends the browser back to opens without the console's frame. */
	@Test(timeout = 120000)
	public void opensTheOAuthCallbackPage() throws Exception {
		String[] r = call("GET", "/mc/connection/callback?code=x&state=y", null);
		assertEquals(r[1], "200", r[0]);
		assertTrue(r[1], r[1].contains("The authorization failed") && !r[1].contains("<nav>"));
	}

	/**
	 * The console's process manager (mc.ifx) writes the flow service's flowservice.ifx at its start:
	 * Admin-SSL there, switched off (added when missing), and without the plan-standard licence its
	 * HTTP listeners switched off.
	 */
	@Test(timeout = 120000)
	public void itsManagerSetsUpTheFlowServiceSettings() throws Exception {
		String ifx = Files.readString(new File(tmp.getRoot(), "data/system/conf/flowservice.ifx").toPath());
		assertTrue(ifx, ifx.matches("(?s).*<process enable=\"off\" id=\"Admin-SSL\".*21382:TLS.*"));
	}

	/** The scheduler's settings come from the scheduler.ifx that the amx of service Scheduler names. */
	@Test(timeout = 120000)
	public void readsTheSchedulerSettings() throws Exception {
		String[] r = Http.send(Http.open("GET", mc.url("/mcapi/scheduler/configuration/get.json?process=all"), "X-As-SessionId", sessionId), null);
		assertEquals(r[1], "200", r[0]);
		assertTrue(r[1], r[1].matches("(?s).*\"schedulerService\":\\{[^}]*\"threadMaxSize\":8.*\"schedulerEngine\".*"));
	}

	/** An SFTP setting saved in the console is the one the SFTP service reads at its next start. */
	@Test(timeout = 120000)
	public void theSftpServiceListensOnThePortSavedInTheConsole() throws Exception {
		int port = Framework.freePort();
		String[] set = Http.send(Http.open("POST", mc.url("/mcapi/sftpservice/configuration/set.json"), "X-As-SessionId", sessionId),
				"{\"configuration\":{\"port\":" + port + ",\"authId\":true,\"authPk\":false}}");
		assertEquals(set[1], "200", set[0]);
		int adminPort = Framework.freePort();
		String data = "-Dasteria.data.home=" + new File(tmp.getRoot(), "data").getPath();
		String sftp = "com.pelvonia.asteria.asftp.sftpserver.SftpServer";
		Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), data, "-cp",
				new File(Install.HOME, "lib").getPath() + File.separator + "*", sftp, "start", "-adminPort", String.valueOf(adminPort))
				.redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "sftp.out")).start();
		try {
			boolean listens = false;
			for (long end = System.currentTimeMillis() + 60000; !listens && System.currentTimeMillis() < end && server.isAlive(); Thread.sleep(300)) {
				try (Socket s = new Socket("127.0.0.1", port)) {
					listens = true;
				} catch (java.io.IOException e) {
					// not yet
				}
			}
			assertTrue(Files.readString(new File(tmp.getRoot(), "sftp.out").toPath()), listens);
		} finally {
			Install.run(30, null, List.of(data), sftp, "stop", "-adminPort", String.valueOf(adminPort));
			server.waitFor(30, java.util.concurrent.TimeUnit.SECONDS);
			server.destroyForcibly();
		}
	}

	/** The system log page lists the logs of the shipped mcsettings.xconf, with the days each holds. */
	@Test(timeout = 120000)
	public void listsTheSystemLogs() throws Exception {
		String[] page = call("GET", "/mc/log_search/system", null);
		assertEquals(page[1], "200", page[0]);
		assertTrue(page[1], page[1].contains("<li data-type=\"FlowService\">FlowService</li>")
				&& page[1].contains("\"mcapi\":[\"" + java.time.LocalDate.now() + "\"]"));
	}

	/** The log purge's schedule, set as the console posts it, is registered with the job scheduler and read back on its page. */
	@Test(timeout = 180000)
	public void setsAndReadsBackThePurgeSchedule() throws Exception {
		IfxService scheduler = IfxService.start(tmp.getRoot(), "scheduler.ifx", 21383);
		try {
			String[] set = Http.send(Http.open("POST", mc.url("/mcapi/log/system/schedule/set.json"), "X-As-SessionId", sessionId),
					"{\"schedule\":{\"type\":\"weekly\",\"daysOfWeek\":[\"Monday\"],\"hour\":3,\"minute\":15,\"retentionPeriod\":10,\"checkpoint\":false}}");
			assertEquals(set[1], "200", set[0]);
			String[] page = call("GET", "/mc/log_setting/purge", null);
			assertTrue(page[1] + scheduler.output(), page[1].contains("type: weekly") && page[1].contains("daysOfWeek: [Monday]")
					&& page[1].contains("hour: 3") && page[1].contains("retentionPeriod: 10"));
		} finally {
			scheduler.stop();
		}
	}

	/**
	 * The log settings page's script reads the levels through level/get, the shipped ones first; one
	 * saved as its form posts it is written to the log settings and read back.
	 */
	@Test(timeout = 120000)
	public void savesALogLevelFromItsPage() throws Exception {
		String[] page = call("GET", "/mc/log_setting/system", null);
		assertTrue(page[1], page[1].contains("<select name=\"mcapi\">") && page[1].contains("fetch('/mcapi/log/system/level/get.json'"));
		String[] get = Http.send(Http.open("GET", mc.url("/mcapi/log/system/level/get.json"), "X-As-SessionId", sessionId), null);
		assertTrue(get[1], get[1].contains("\"mcapi\":\"info\""));
		String[] set = Http.send(Http.open("POST", mc.url("/mcapi/log/system/level/set.json"), "X-As-SessionId", sessionId),
				"{\"level\":{\"asteria\":\"info\",\"mcapi\":\"debug\",\"flowservice\":\"info\"}}");
		assertEquals(set[1], "200", set[0]);
		String conf = Files.readString(new File(tmp.getRoot(), "data/system/conf/mclog.xconf").toPath());
		assertTrue(conf, conf.contains("priority=\"debug\""));
		get = Http.send(Http.open("GET", mc.url("/mcapi/log/system/level/get.json"), "X-As-SessionId", sessionId), null);
		assertTrue(get[1], get[1].contains("\"mcapi\":\"debug\""));
	}

	/**
	 * The system pages' forms, as their scripts post them: the server page shows java.path and a wrong
	 * path gets the route's message; the licence page shows the key field and a key is refused; the
	 * contract page shows the account it saved; the restore page posts reset_settings (RestoreIT).
	 */
	@Test(timeout = 120000)
	public void theSystemPagesPostTheirForms() throws Exception {
		String boot = Files.readString(new File(Install.HOME, "../boot/bin/bootstrap.properties").toPath());
		String[] page = call("GET", "/mc/system/server", null);
		assertTrue(page[1], page[1].contains("<input name=\"path\" value=\"" + boot.replaceFirst("(?s).*java\\.path=([^\n]*).*", "$1") + "\""));
		String[] r = call("POST", "/mc/system/change_jvm_path", "path=/no/such/bin/java");
		assertTrue(r[1], r[1].contains("Java command not found : /no/such/bin/java"));
		page = call("GET", "/mc/system/license", null);
		assertTrue(page[1], page[1].contains("<input name=\"key\" value=\"\"") && page[1].contains("Plan standard or above: false"));
		r = call("POST", "/mc/system/replace_license", "key=ABCD-EFGH");
		assertTrue(r[1], r[1].contains("Invalid license."));
		r = call("POST", "/mc/system/set_contract", "account=acme&password=pw");
		try {
			assertTrue(r[1], r[1].contains("\"success\""));
			page = call("GET", "/mc/system/contract", null);
			assertTrue(page[1], page[1].contains("<input name=\"account\" value=\"acme\">"));
		} finally {
			// the bare folder's root domain again, as opensEachListedPage finds it
			Http.send(Http.open("POST", mc.url("/mcapi/account/domain/attribute/set.json?domain=/"), "X-As-SessionId", sessionId), "{\"attribute\":{}}");
		}
		page = call("GET", "/mc/system/restore", null);
		assertTrue(page[1], page[1].contains("fetch('/mc/system/reset_settings', { method: 'POST' })"));
	}

	/**
	 * The update pages: a patch and an adapter archive uploaded as their forms send them are listed by
	 * the pages' list routes and booked in the install's boot/bin/updater.properties, which Apply
	 * books for the version update.
	 */
	@Test(timeout = 120000)
	public void theUpdatePagesUploadAndListArchives() throws Exception {
		File updater = new File(Install.HOME, "../boot/bin/updater.properties");
		File archives = new File(Install.HOME, "../temporary/archives/" + ProductInfo.getVersion(1) + "/46");
		try {
			String[] page = call("GET", "/mc/update/patch", null);
			assertTrue(page[1], page[1].contains("fetch('/mc/update/patch_list?lang="));
			// a file not named .asar is refused on both pages, and nothing is booked
			for (String route : new String[] { "/mc/update/upload_patch", "/mc/update/upload_adapter" }) {
				String[] r = upload(route, "x46", ".txt", "\"type\":\"patch\"");
				assertTrue(r[1], r[1].contains("\"status\":\"failure\"") && r[1].contains("Wrong file type!") && !updater.exists());
			}
			String[] r = upload("/mc/update/upload_patch", "p46", "\"type\":\"patch\",\"patchInformation\":{\"name\":\"Patch 46\"}");
			assertTrue(r[1], r[1].contains("\"success\"") && Files.readString(updater.toPath()).contains("type=build"));
			r = call("GET", "/mc/update/patch_list?lang=en", null);
			assertTrue(r[1], r[1].contains("{\"patchInformation\":{\"name\":\"Patch 46\"},\"isApplied\":false,\"name\":\"p46\""));
			// the adapter page keeps its upload's answer: the list it then refreshes shows only its own failures
			page = call("GET", "/mc/update/adapter", null);
			assertTrue(page[1], page[1].contains(".then(done('Uploaded.'))") && !page[1].contains("? '' : json.result.data.message"));
			r = upload("/mc/update/upload_adapter", "a46", "\"type\":\"adapter\",\"adapterType\":\"option\"");
			assertTrue(r[1], r[1].contains("\"success\""));
			r = call("GET", "/mc/update/local_adapters_infos?lang=en", null);
			assertTrue(r[1], r[1].contains("\"status\":\"DOWNLOADED_UPLOAD\",\"name\":\"a46\"") && r[1].contains("\"willApply\":true"));
			r = call("POST", "/mc/update/apply", "");
			assertTrue(r[1], r[1].contains("\"success\"") && Files.readString(updater.toPath()).contains("type=version"));
		} finally {
			updater.delete();
			FileUtil.deleteRecursive(archives);
		}
	}

	/** Posts an archive holding updates/release.json (name, this version, build 46 and the given members) as the update pages' forms do. */
	private static String[] upload(String path, String name, String members) throws Exception {
		return upload(path, name, ".asar", members);
	}

	/** Posts such an archive under the file name NAME + EXTENSION. */
	private static String[] upload(String path, String name, String extension, String members) throws Exception {
		ByteArrayOutputStream asar = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(asar)) {
			zip.putNextEntry(new ZipEntry("updates/release.json"));
			zip.write(("{\"name\":\"" + name + "\",\"version\":" + ProductInfo.getVersion(1) + ",\"build\":\"46\"," + members + "}").getBytes(StandardCharsets.UTF_8));
		}
		HttpURLConnection c = Http.open("POST", mc.url(path), "Cookie", cookie);
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b46");
		try (OutputStream o = c.getOutputStream()) {
			o.write(("--b46\r\nContent-Disposition: form-data; name=\"fileData\"; filename=\"" + name + extension + "\"\r\n"
					+ "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			o.write(asar.toByteArray());
			o.write("\r\n--b46--\r\n".getBytes(StandardCharsets.UTF_8));
		}
		return Http.send(c, null);
	}

	@Test(timeout = 120000)
	public void savesAProxySettingFromItsPage() throws Exception {
		// what the proxy page's form posts, with the session the login page keeps
		String http = "{\"serverName\":\"proxy.example\",\"port\":3128,\"realm\":\"\",\"userName\":\"\"}";
		String ftp = "{\"serverName\":\"\",\"port\":0,\"userName\":\"\",\"proxyType\":\"\"}";
		String[] set = Http.send(Http.open("POST", mc.url("/mcapi/proxy/set.json"), "X-As-SessionId", sessionId),
				"{\"http\":" + http + ",\"https\":" + http + ",\"ftp\":" + ftp + ",\"sftp\":" + ftp + "}");
		assertEquals(set[1], "200", set[0]);
		String[] page = call("GET", "/mc/proxy/index", null);
		assertTrue(page[1], page[1].contains("<input name=\"serverName\" value=\"proxy.example\">")
				&& page[1].contains("<input name=\"port\" value=\"3128\">"));
	}

}
