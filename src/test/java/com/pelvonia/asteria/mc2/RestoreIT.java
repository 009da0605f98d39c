package com.pelvonia.asteria.mc2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvonia.asteria.flowengine2.server.configuration.ServerXconf;
import com.pelvonia.asteria.jobscheduler.JavaSchedulerAction;
import com.pelvonia.asteria.jobscheduler.SchedulerClientRest;
import com.pelvonia.asteria.schedule.ScheduleInfo;
import com.pelvonia.asteria.schedule.ScheduleStart;
import com.pelvonia.asteria.testutil.FlowRunner;
import com.pelvonia.asteria.testutil.Framework;
import com.pelvonia.asteria.testutil.Http;
import com.pelvonia.asteria.testutil.IfxService;
import com.pelvonia.asteria.testutil.Install;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The console's Restore (/mc/system/reset_settings) removes the log purge's schedule from the job
 * scheduler that runs (scheduler.ifx) before it deletes maintenance.xconf and writes the settings
 * anew.
 */
public class RestoreIT {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 240000)
	public void restoreRemovesThePurgeSchedule() throws Exception {
		// this JVM's data folder, which the scheduler client's classes take when they load (and keep)
		FlowRunner.start();
		IfxService aac = IfxService.start(tmp.getRoot(), "aac.ifx", 21384);
		IfxService scheduler = IfxService.start(tmp.getRoot(), "scheduler.ifx", 21383);
		ServerXconf server = new ServerXconf(ServerXconf.getFile(new File(tmp.getRoot(), "data/system/license")));
		server.add(ServerXconf.PROP_SERVER_ID, "0123456789abcdef0123456789abcdef");
		server.add(ServerXconf.PROP_SERVER_NAME, "testserver");
		server.save();
		IfxService mc = IfxService.start(tmp.getRoot(), "mc.ifx", 28080);
		// Restore writes the data folder and base port into the install's bootstrap.properties
		Path boot = new File(Install.HOME, "../boot/bin/bootstrap.properties").toPath();
		byte[] shipped = Files.readAllBytes(boot);
		try {
			// the purge schedule as the console's log settings post it, its id in maintenance.xconf
			SchedulerClientRest client = new SchedulerClientRest(scheduler.url(""));
			String id = client.post(new ScheduleInfo("/asu", new ScheduleStart(new java.util.Date(System.currentTimeMillis() + 3600000))),
					new JavaSchedulerAction(System.class.getName(), "gc", true));
			assertNotNull(client.get(id));
			Files.writeString(new File(tmp.getRoot(), "data/system/conf/maintenance.xconf").toPath(), Framework.shipped("maintenance.xconf")
					.replace("<property name=\"scheduleId\" value=\"\"/>", "<property name=\"scheduleId\" value=\"" + id + "\"/>"));

			String sessionId = Http.sessionId(Http.send(Http.open("POST", mc.url("/mcapi/auth/login.json"), null, null), "userName=asu&password=&getRole=true")[1]);
			String cookie = "MCAPISESSION=" + URLEncoder.encode("{\"id\":\"" + sessionId + "\",\"userName\":\"/asu\",\"serverName\":\"testserver\"}", "UTF-8");
			String[] r = Http.send(Http.open("POST", mc.url("/mc/system/reset_settings"), "Cookie", cookie), "");
			assertEquals(r[1], "200", r[0]);
			assertTrue(r[1], r[1].contains("\"success\""));
			assertNull(r[1] + "\n" + scheduler.output(), client.get(id));
		} finally {
			Files.write(boot, shipped);
			mc.stop();
			scheduler.stop();
			aac.stop();
		}
	}
}
