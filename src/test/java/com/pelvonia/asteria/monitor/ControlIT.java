package com.pelvonia.asteria.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvonia.asteria.flowengine2.framework.ServerEngineAccepter;
import com.pelvonia.asteria.jobscheduler.JavaSchedulerAction;
import com.pelvonia.asteria.jobscheduler.SchedulerClientRest;
import com.pelvonia.asteria.schedule.ScheduleInfo;
import com.pelvonia.asteria.schedule.ScheduleStart;
import com.pelvonia.asteria.testutil.FlowRunner;
import com.pelvonia.asteria.testutil.FlowService;
import com.pelvonia.asteria.testutil.Framework;
import com.pelvonia.asteria.testutil.Http;
import com.pelvonia.asteria.testutil.Install;

import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * monitor.Control talks to a running monitor (asmon) over the control port of its asmon.xconf: it
 * lists the processes the monitor started, sets a process's log level through the framework
 * process's own control, and shuts everything down. The shipped FTP, SFTP and data storage
 * processes (conf/amx) are left out by the monitor's licence check; the shipped scheduler's amx
 * starts the job scheduler, whose schedules fire. The framework monitor window
 * asks the monitor for its processes and graphs each framework process's figures. A flow service
 * under the monitor keeps its log settings' files after reloadlogsetting.
 */
public class ControlIT {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File data;

	/** Control finds the control port in the data folder's asmon.xconf. */
	private String control(String... args) throws Exception {
		return Install.run(90, null, Collections.singletonList("-Dasteria.data.home=" + data.getPath()),
				"com.pelvonia.asteria.monitor.Control", args);
	}

	/** Runs FlowControl of the install folder as /asu against the flow service's port with the given script lines. */
	private String flowControl(int port, String... lines) throws Exception {
		return FlowService.control(tmp.getRoot(), port, "/asu", null, lines);
	}

	/** The first of COUNT consecutive ports that are free now. */
	private static int freePorts(int count) throws Exception {
		for (int base = 20000 + new java.util.Random().nextInt(30000);; base += count) {
			boolean free = true;
			for (int p = base; free && p < base + count; p++) {
				try (java.net.ServerSocket s = new java.net.ServerSocket(p)) {
					// free
				} catch (java.io.IOException e) {
					free = false;
				}
			}
			if (free) {
				return base;
			}
		}
	}

	/** The data folder's asmon.xconf: the control port, ten admin ports, the processes element's other attributes and its content. */
	private void writeAsmon(int controlPort, String processesAttributes, String processes) throws Exception {
		int adminPort = freePorts(10);
		Files.write(new File(data, "system/conf/asmon.xconf").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<asmon>\n"
				+ "  <group type=\"standalone\"/>\n"
				+ "  <control port=\"" + controlPort + "\"><allowhost name=\"localhost\"/></control>\n"
				+ "  <logserver enable=\"false\" port=\"29898\"/>\n"
				+ "  <processes adminport=\"" + adminPort + "-" + (adminPort + 9) + "\"" + processesAttributes + ">\n" + processes
				+ "  </processes>\n</asmon>\n").getBytes(StandardCharsets.UTF_8));
	}

	private static List<String> titles(JTabbedPane tabs) {
		return IntStream.range(0, tabs.getTabCount()).mapToObj(tabs::getTitleAt).collect(Collectors.toList());
	}

	@Test
	public void statusLoglevelAndShutdownOverTheControlPort() throws Exception {
		data = Install.newDataFolder(tmp.getRoot());
		int aacPort = Framework.freePort();
		int controlPort = Framework.freePort();
		File conf = new File(data, "system/conf");
		conf.mkdirs();
		Files.write(new File(conf, "aac.ifx").toPath(),
				Framework.shipped("aac.ifx").replace(">21384<", ">" + aacPort + "<").getBytes(StandardCharsets.UTF_8));
		writeAsmon(controlPort, " external=\"amx\"", "");
		// the processes come from the amx files: the shipped ones, AAC's here as this one, and the flow
		// service's left out (it ends at its licence check)
		File amx = new File(conf, "amx");
		amx.mkdirs();
		Files.write(new File(amx, "0101flowservice.amx").toPath(), "<processes/>\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(amx, "0001aacservice.amx").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<processes>\n"
				+ "  <process id=\"AACService\" serviceid=\"AACService\"><framework conf=\"aac.ifx\"/></process>\n"
				+ "</processes>\n").getBytes(StandardCharsets.UTF_8));

		// the shipped 0601scheduler.amx starts the job scheduler (scheduler.ifx, here on a free port)
		int schedulerPort = Framework.freePort();
		Files.write(new File(conf, "scheduler.ifx").toPath(), Framework.shipped("scheduler.ifx")
				.replace(">21383<", ">" + schedulerPort + "<").getBytes(StandardCharsets.UTF_8));

		File out = new File(tmp.getRoot(), "asmon.out");
		Process monitor = Install.startMonitor(data, out);
		try {
			Install.awaitMonitorStarted(monitor, out, 90);
			try (Socket s = new Socket("127.0.0.1", aacPort)) {
				// the AAC service process listens
			}

			String status = control("status");
			assertTrue(status, status.contains("(localhost:" + controlPort + ")"));
			assertTrue(status, status.matches("(?s).*AACService +\\.\\.\\. Running.*"));
			assertTrue(status, status.matches("(?s).*Scheduler +\\.\\.\\. Running.*"));
			// a schedule posted to it fires: its Java action makes a file
			File fired = new File(tmp.getRoot(), "fired.txt");
			JavaSchedulerAction action = new JavaSchedulerAction(File.class.getName(), "createNewFile", false);
			action.addClassArgument(fired.getPath());
			new SchedulerClientRest("http://127.0.0.1:" + schedulerPort).post(
					new ScheduleInfo("/asu", new ScheduleStart(new java.util.Date(System.currentTimeMillis() + 2000))), action);
			for (long until = System.currentTimeMillis() + 30000; !fired.exists() && System.currentTimeMillis() < until; Thread.sleep(300)) {
				// waits for the schedule
			}
			assertTrue(fired.exists());
			// the shipped FTP, SFTP and data storage amx processes need the plan-standard licence
			assertFalse(status, status.contains("FtpService"));
			assertFalse(status, status.contains("SFTPService"));
			assertFalse(status, status.contains("InternalDataStorage"));

			String loglevel = control("loglevel", "AACService", "DEBUG");
			assertTrue(loglevel, loglevel.matches("(?s).*loglevel AACService +\\.\\.\\. OK.*"));

			// the framework monitor window: a tab per process, a sub-tab per framework process
			com.pelvonia.asteria.framework.monitor.Main.main(new String[] {"-host:localhost", "-port:" + controlPort, "-interval:1"});
			JFrame frame = (JFrame) Arrays.stream(Frame.getFrames()).filter(f -> f.getTitle().contains("Framework Monitor")).findFirst().get();
			try {
				// the tabs are what the monitor lists: its processes, AACService's framework processes
				JTabbedPane processes = (JTabbedPane) frame.getContentPane().getComponent(0);
				assertEquals(Arrays.asList(Control.list()), titles(processes));
				assertTrue(titles(processes).contains("AACService"));
				JTabbedPane fprocesses = (JTabbedPane) ((JSplitPane) ((Container) processes.getComponentAt(processes.indexOfTab("AACService"))).getComponent(0)).getBottomComponent();
				assertEquals(Arrays.asList("AACService-Realm", "AACService"), titles(fprocesses));
				// the graph of worker threads (pool, run, dead); aac.ifx gives AACService a pool of 4
				JComponent threads = (JComponent) ((Container) fprocesses.getComponentAt(fprocesses.indexOfTab("AACService"))).getComponent(3);
				Method buffer = threads.getClass().getMethod("getRollingBuffer", String.class);
				buffer.setAccessible(true);
				String pool = "";
				for (long until = System.currentTimeMillis() + 20000; !pool.matches(".*[{,]4}") && System.currentTimeMillis() < until; Thread.sleep(300)) {
					pool = buffer.invoke(threads, "pool").toString();
				}
				assertTrue(pool, pool.matches(".*[{,]4}"));
			} finally {
				frame.dispose(); // its window closing exits the JVM
			}

			String shutdown = control("shutdown");
			assertTrue(shutdown, shutdown.contains("shutdown ... OK"));
			assertTrue(monitor.waitFor(60, TimeUnit.SECONDS));
			String log = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
			assertTrue(log, log.contains("ASMON_I_3036: Process AACService stopped."));
		} finally {
			if (monitor.isAlive()) {
				monitor.descendants().forEach(ProcessHandle::destroyForcibly);
				monitor.destroyForcibly();
			}
		}
	}

	/**
	 * The flow service under the monitor (its engine process below the licence check, from the test
	 * classes) writes a project's records into the file of the log setting the project names, and
	 * goes on doing so after reloadlogsetting has set its logs up anew.
	 */
	@Test
	public void flowServiceKeepsItsLogSettingsAfterReloadlogsetting() throws Exception {
		data = Install.newDataFolder(tmp.getRoot());
		new File(data, "home/asu").mkdirs();
		File conf = new File(data, "system/conf");
		new File(conf, "connections").mkdirs();
		Files.writeString(new File(conf, "connections/logconnection.xconf").toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<Definition xmlns=\"http://www.pelvonia.com/asteria/definitions\"><Struct type=\"LogSetting\" name=\"orders\">"
				+ "<Property name=\"appender\">com.pelvonia.log.FileAppender</Property>"
				+ "<Property name=\"appenderParam\" type=\"param\"><Param name=\"File\">log/orders.log</Param></Property>"
				+ "<Property name=\"layout1\">%m%n</Property></Struct></Definition>\n");
		int port = Framework.freePort();
		Files.writeString(new File(conf, "flowservice.ifx").toPath(), FlowService.shipped(port, Framework.freePort(),
				"<param name=\"AAC\">INTERNAL</param><param name=\"components\">"
						+ "Start=com.pelvonia.asteria.flowlibrary2.component.control.StartComponent,"
						+ "End=com.pelvonia.asteria.flowlibrary2.component.control.EndComponent,"
						+ "Log=com.pelvonia.asteria.flowlibrary2.component.system.LogComponent</param>"));
		String testClasses = new File(ServerEngineAccepter.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		writeAsmon(Framework.freePort(), "", "    <process id=\"FlowService\" serviceid=\"FlowService\" classpath=\"" + testClasses + "\">"
				+ "<framework conf=\"flowservice.ifx\"/></process>\n");
		Files.writeString(new File(tmp.getRoot(), "Orders.xfp").toPath(), FlowRunner.project("Orders", " <Property name=\"LogName\">orders</Property>\n"
				+ FlowRunner.chain("Main", "", "<Component parts=\"Log\"><Property name=\"Message\">order logged</Property></Component>\n")));

		File out = new File(tmp.getRoot(), "asmon.out");
		Process monitor = Install.startMonitor(data, out);
		try {
			Install.awaitMonitorStarted(monitor, out, 90);
			Http.await("http://127.0.0.1:" + port + "/flow-rpc", () -> Files.readString(out.toPath()));
			flowControl(port, "regist project Orders.xfp", "exec Orders Main");
			String reload = control("reloadlogsetting", "FlowService");
			assertTrue(reload, reload.contains("reloadlogsetting FlowService ... OK"));
			String printed = flowControl(port, "exec Orders Main");
			String log = Files.readString(new File(data, "log/orders.log").toPath());
			assertEquals(printed + Files.readString(out.toPath()) + log, 2, log.split("Information\\(C1\\) : order logged", -1).length - 1);
		} finally {
			control("shutdown");
			if (!monitor.waitFor(60, TimeUnit.SECONDS)) {
				monitor.descendants().forEach(ProcessHandle::destroyForcibly);
				monitor.destroyForcibly();
			}
		}
	}
}
