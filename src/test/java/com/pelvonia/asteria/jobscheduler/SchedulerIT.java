package com.pelvonia.asteria.jobscheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.pelvonia.asteria.connection.ConnectionFactory;
import com.pelvonia.asteria.connection.SystemConnectionManager;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.client.FlowDeployClient;
import com.pelvonia.asteria.flowlibrary2.component.Connections;
import com.pelvonia.asteria.flowengine2.framework.ServerEngineAccepter;
import com.pelvonia.asteria.gui.login.LoginUtil;
import com.pelvonia.asteria.gui.login.ServerInfo;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.util.ReconnectHandler;
import com.pelvonia.asteria.rest.RestCallHandler;
import com.pelvonia.asteria.schedule.Holiday;
import com.pelvonia.asteria.schedule.ScheduleInfo;
import com.pelvonia.asteria.schedule.ScheduleItem;
import com.pelvonia.asteria.schedule.ScheduleManager;
import com.pelvonia.asteria.schedule.ScheduleRepeat;
import com.pelvonia.asteria.schedule.ScheduleStart;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.testutil.FlowRunner;
import com.pelvonia.asteria.testutil.FlowService;
import com.pelvonia.asteria.testutil.Framework;
import com.pelvonia.asteria.testutil.Http;
import com.pelvonia.asteria.testutil.Install;
import com.pelvonia.asteria.tm.TriggerManagerPane;
import com.pelvonia.asteria.tm.TriggerSettingDialog;
import com.pelvonia.asteria.tm.monitor.WorkerTableModel;
import com.pelvonia.asteria.tm.server.ControllerImpl;
import com.pelvonia.asteria.tm.resource.UI;
import com.pelvonia.asteria.tm.trigger.TriggerTableModel;
import com.pelvonia.asteria.tm.trigger.TriggerType;
import com.pelvonia.asteria.tm.trigger.TriggerTypeManager;
import com.pelvonia.tool.report.conf.DBReportConfig;
import com.pelvonia.tool.report.ui.tree.ServerNode;
import com.pelvonia.tool.report.ui.tree.ServerTreeModel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import jakarta.jms.Connection;
import jakarta.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The job scheduler service (the shipped conf/scheduler.ifx) and the flow service (the shipped
 * conf/flowservice.ifx, its engine process started below the licence check by
 * {@link ServerEngineAccepter}, so with the ServerEngine and its trigger manager) run under
 * framework.Main on one data folder; triggers are registered with FlowControl as its users do,
 * and the scheduler fires them back at the flow service: an interval trigger runs its flow, the
 * mail and queue (polling) triggers run theirs with what they find in a mailbox and a queue.
 * Flows run there with FlowControl's exec post schedules with the schedule components (part 013),
 * list them with ScheduleList and remove them with DeleteSchedule; the scheduler runs the posted
 * flows, and those of TimerRequest. The desktop windows join that flow service: the trigger
 * settings dialog and the trigger manager list its triggers, the DB specification window writes
 * the report of a table of its connection to the local PostgreSQL.
 */
public class SchedulerIT {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final List<Framework> processes = new ArrayList<>();
	private static File data;
	private static GreenMail mail;
	private static BrokerService broker;
	private static String brokerUrl;
	private static int flowPort;
	private static final String PG_URL = "jdbc:postgresql://127.0.0.1:5432/asteria";

	private static String output() throws Exception {
		StringBuilder sb = new StringBuilder();
		for (Framework p : processes) {
			sb.append("---\n").append(p.output());
		}
		return sb.toString();
	}

	@BeforeClass
	public static void startServices() throws Exception {
		data = Install.newDataFolder(tmp.getRoot());
		File conf = new File(data, "system/conf");
		conf.mkdirs();
		new File(data, "home/asu").mkdirs(); // the super user's home, as an installed data folder has it
		int schedulerPort = Framework.freePort();
		flowPort = Framework.freePort();
		// the mailbox the mail trigger polls and the message queue (an ActiveMQ broker reached through
		// JNDI) the queue trigger polls, defined as connections of the service's connection file
		mail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3));
		mail.start();
		mail.setUser("bob@localhost", "bob", "pw");
		broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector("tcp://127.0.0.1:0");
		broker.start();
		brokerUrl = broker.getTransportConnectors().get(0).getPublishableConnectString();
		FlowRunner.start();
		ConnectionFactory factory = FlowEngine.getConnectionManager().getConnectionFactory();
		new File(conf, "connections").mkdirs();
		SystemConnectionManager connections = new SystemConnectionManager(new File(conf, "connections"), factory);
		connections.init(7200, 0, 0);
		define(connections, "POP3Connection", "mailbox", "host", "127.0.0.1", "port", Integer.toString(mail.getPop3().getPort()),
				"user", "bob", "password", "pw", "timeout", "30000");
		define(connections, "JNDIConnection", "broker", "Param.java.naming.factory.initial",
				"org.apache.activemq.jndi.ActiveMQInitialContextFactory", "Param.java.naming.provider.url",
				// without prefetching, the trigger's receiveNoWait asks the broker for a message
				brokerUrl + "?jms.prefetchPolicy.queuePrefetch=0");
		define(connections, "QueueConnection", "orders", "jndi", "broker", "queueConnectionFactory", "QueueConnectionFactory");
		define(connections, "RDBConnection", "pg", "driver", "org.postgresql.Driver", "url", PG_URL, "username", "asteria", "password", "asteria");
		connections.term();
		String scheduler = Framework.shipped("scheduler.ifx").replace("<param name=\"port\">21383</param>",
				"<param name=\"port\">" + schedulerPort + "</param>");
		String components = "Start=com.pelvonia.asteria.flowlibrary2.component.control.StartComponent,"
				+ "End=com.pelvonia.asteria.flowlibrary2.component.control.EndComponent,"
				+ "FileSystem(Put)=com.pelvonia.asteria.flowlibrary2.component.storage.FileSystemPutComponent,"
				+ "TimerRequest=com.pelvonia.asteria.flowlibrary2.component.system.TimerComponent";
		for (String c : new String[] {"RegularSchedule", "IntervalSchedule", "SingleSchedule", "ScheduleList", "DeleteSchedule"}) {
			components += "," + c + "=com.pelvonia.asteria.flowlibrary2.component.schedule." + c + "Component";
		}
		String ifx = FlowService.shipped(flowPort, Framework.freePort(),
				"<param name=\"AAC\">INTERNAL</param><param name=\"components\">" + components + "</param>");
		processes.add(Framework.launch(data, "scheduler.ifx", scheduler, System.getProperty("java.class.path")));
		processes.add(Framework.launch(data, "testflowservice.ifx", ifx, System.getProperty("java.class.path")));
		Http.await("http://127.0.0.1:" + schedulerPort + "/rest/scheduler", SchedulerIT::output);
		Http.await("http://127.0.0.1:" + flowPort + "/flow-rpc", SchedulerIT::output);
	}

	/** props as {@link Connections#define} takes them. */
	private static void define(SystemConnectionManager connections, String type, String name, String... props) throws Exception {
		connections.setConnectionEntry(Connections.entry(type, name, props));
	}

	@AfterClass
	public static void stopServices() throws Exception {
		for (Framework p : processes) {
			p.stop();
		}
		if (mail != null) {
			mail.stop();
		}
		if (broker != null) {
			broker.stop();
		}
	}

	/** Runs FlowControl of the install folder as /asu with the given script lines; returns what it printed. */
	private static String flowControl(String... lines) throws Exception {
		return FlowService.control(tmp.getRoot(), flowPort, "/asu", null, lines);
	}

	/** A project file whose flow Main writes its input (of the given Start output, or empty) to the given file. */
	private static File project(String name, String startOutput, File target) throws Exception {
		File xfp = new File(tmp.getRoot(), name + ".xfp");
		Files.writeString(xfp.toPath(), FlowRunner.project(name, FlowRunner.chain("Main", startOutput, "<Component parts=\"FileSystem(Put)\">"
						+ "<Property name=\"FilePath\">" + target.getPath() + "</Property>"
						+ "<Property name=\"AllowAbsolute\">true</Property>"
						+ "<Property name=\"AppendMode\">Append</Property></Component>\n")));
		return xfp;
	}

	private static boolean appears(File f, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			if (f.exists()) {
				return true;
			}
			Thread.sleep(500);
		}
		return false;
	}

	private static String component(String parts, String... props) {
		StringBuilder c = new StringBuilder("<Component parts=\"" + parts + "\">");
		for (int i = 0; i < props.length; i += 2) {
			boolean macro = props[i + 1].startsWith("$");
			c.append("<Property name=\"" + props[i] + "\"" + (macro ? " macro=\"true\"" : "") + ">" + props[i + 1] + "</Property>");
		}
		return c + "</Component>\n";
	}

	/** A flow whose Start takes the given flow variables (String) as its arguments. */
	private static String withVariables(String flow, String... names) {
		StringBuilder fields = new StringBuilder();
		for (String n : names) {
			fields.append("<Field name=\"" + n + "\" type=\"String\" default=\"\"/>");
		}
		return FlowRunner.withVariables(flow, fields.toString());
	}

	/**
	 * Project "Plans": flow Post runs the given schedule component (whose Flow is Fired), Fired writes
	 * its input to the target file, List lists the schedules of flow Fired (ScheduleList), Delete
	 * removes the schedule of the given Id (DeleteSchedule). Posts with FlowControl and returns the
	 * listed schedules.
	 */
	private static String postAndList(String name, File target, String post, String... params) throws Exception {
		String start = "<Property name=\"ArgumentSyncFlowVariables\">true</Property>" + FlowRunner.output("Text");
		File xfp = new File(tmp.getRoot(), name + ".xfp");
		Files.writeString(xfp.toPath(), FlowRunner.project(name, withVariables(FlowRunner.chain("Post", start, post), "When")
				+ FlowRunner.chain("Fired", FlowRunner.output("Text"), component("FileSystem(Put)", "FilePath", target.getPath(),
						"AllowAbsolute", "true", "AppendMode", "Append"))
				+ FlowRunner.chain("List", "", component("ScheduleList", "Project", name, "Flow", "Fired")
						.replace("</Component>", FlowRunner.output("Records", "ID:String", "User:String", "Project:String", "Flow:String",
								"Type:Integer", "Next:DateTime") + "</Component>"))
				+ withVariables(FlowRunner.chain("Delete", start, component("DeleteSchedule", "ScheduleID", "$flow.Id")), "Id")));
		return flowControl("regist project " + xfp.getName(), "exec " + name + " Post -p:" + String.join(" -p:", params),
				"exec " + name + " List");
	}

	/** The ID of the one schedule that flow List printed, checking its type code (1 single, 2 regular, 3 interval) and next date. */
	private static String listed(String printed, int type, String next) throws Exception {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?s)<Record>.*?\"ID\" type=\"String\">(\\w+)<.*?\"Flow\" type=\"String\">Fired<"
				+ ".*?\"Type\" type=\"Integer\">" + type + "<.*?\"Next\" type=\"DateTime\">" + next).matcher(printed);
		assertTrue(printed + "\n" + output(), m.find());
		assertTrue(printed, printed.indexOf("<Record>") == printed.lastIndexOf("<Record>"));
		return m.group(1);
	}

	/** DeleteSchedule removes the schedule (flow List then finds none), a second delete of it fails with its code 1. */
	private static void assertDeleted(String name, String id) throws Exception {
		String printed = flowControl("exec " + name + " Delete -p:Id=" + id, "exec " + name + " List", "exec " + name + " Delete -p:Id=" + id);
		String[] runs = printed.split(">exec ");
		assertTrue(printed + "\n" + output(), runs.length == 4 && runs[1].contains("ReturnValue") && !printed.contains("<Record>"));
		// ScheduleList finds none (its code 1), DeleteSchedule of an ID it no longer has fails (its code 1)
		assertTrue(printed, runs[2].contains("No message: 1") && runs[3].contains("No message: 1"));
	}

	@Test(timeout = 240000)
	public void singleScheduleIsListedAndFiresItsFlowAtItsDate() throws Exception {
		String when = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new java.util.Date(System.currentTimeMillis() + 5000));
		File target = new File(tmp.getRoot(), "fired/single.txt");
		String printed = postAndList("PlanSingle", target, component("SingleSchedule", "Flow", "Fired", "Date", "$flow.When"), "When=" + when);
		listed(printed, 1, when);
		assertTrue(output(), appears(target, 60));
	}

	@Test(timeout = 240000)
	public void intervalScheduleIsListedFiresItsFlowAndIsDeleted() throws Exception {
		File target = new File(tmp.getRoot(), "fired/interval-schedule.txt");
		String printed = postAndList("PlanInterval", target, component("IntervalSchedule", "Flow", "Fired", "Interval", "3"), "When=");
		String id = listed(printed, 3, "");
		assertTrue(output(), appears(target, 60));
		assertDeleted("PlanInterval", id);
	}

	@Test(timeout = 240000)
	public void regularScheduleIsListedWithItsNextRunAndIsDeleted() throws Exception {
		File target = new File(tmp.getRoot(), "fired/regular.txt");
		String printed = postAndList("PlanRegular", target, component("RegularSchedule", "Flow", "Fired", "Type", "Daily", "Hour", "3", "Minute", "17"), "When=");
		assertDeleted("PlanRegular", listed(printed, 2, "\\d{4}-\\d\\d-\\d\\dT03:17:00"));
	}

	/** A date start with a weekday list makes a weekly schedule kicking at the start's local time of day. */
	@Test
	public void dateStartWithWeekdaysMakesAWeeklySchedule() throws Exception {
		ScheduleRepeat repeat = new ScheduleManager().createItem("d2030-01-07T10:00:00", "Mon|Fri", null).getInfo().getRepeat();
		assertEquals(ScheduleRepeat.IteratorType.WEEKLY, repeat.getIteratorType());
		assertEquals(LocalTime.ofInstant(Instant.parse("2030-01-07T10:00:00Z"), ZoneId.systemDefault()), repeat.getKickTime());
	}

	/** Monthly on the 1st business day with weekends off: June 2030 begins on a Saturday, so its run is on Monday the 3rd. */
	@Test(timeout = 60000)
	public void monthlyScheduleByBusinessDaySkipsTheWeekend() throws Exception {
		ScheduleItem item = new ScheduleManager().createItem("d2030-05-20T12:00:00", "1", null);
		Holiday weekends = new Holiday();
		weekends.setWeekHoliday(java.util.Calendar.SATURDAY, LocalDate.of(2030, 1, 1), LocalDate.of(2030, 12, 31));
		weekends.setWeekHoliday(java.util.Calendar.SUNDAY, LocalDate.of(2030, 1, 1), LocalDate.of(2030, 12, 31));
		item.getInfo().setHoliday(weekends, ScheduleInfo.HolidayAction.PLUS);
		item.getInfo().setMonthlyIndex(ScheduleInfo.MonthlyIndex.BUSINESSDAY);
		Date next = item.getNextExecDatetime(Date.from(Instant.parse("2030-05-21T00:00:00Z")), 1)[0];
		assertEquals(LocalDate.of(2030, 6, 3), LocalDate.ofInstant(next.toInstant(), ZoneId.systemDefault()));
	}

	/** Every 6 hours from 23:30, valid 23:00-05:00 (over midnight): the run after the first is at 23:30 the next day. */
	@Test(timeout = 60000)
	public void intervalScheduleWithAWindowOverMidnightFindsTheNextDaysRun() throws Exception {
		ZonedDateTime start = LocalDate.now().plusDays(2).atTime(23, 30).atZone(ZoneId.systemDefault());
		ScheduleRepeat repeat = new ScheduleRepeat(6 * 3600);
		repeat.setValidTime(LocalTime.of(23, 0), LocalTime.of(5, 0));
		ScheduleItem item = new ScheduleManager().createItem(new ScheduleInfo("/asu", new ScheduleStart(Date.from(start.toInstant())), repeat, null));
		assertEquals(Date.from(start.plusDays(1).toInstant()), item.getNextExecDatetime(2)[1]);
	}

	@Test(timeout = 240000)
	public void timerRequestRunsItsFlowLater() throws Exception {
		File target = new File(tmp.getRoot(), "fired/timer.txt");
		postAndList("PlanTimer", target, component("TimerRequest", "Flow", "Fired", "Time", "2"), "When=");
		assertTrue(output(), appears(target, 60));
	}

	@Test(timeout = 240000)
	public void intervalTriggerFiresTheFlow() throws Exception {
		File target = new File(tmp.getRoot(), "fired/interval.txt");
		File xfp = project("Interval", "", target);
		String printed = flowControl("regist project " + xfp.getName(), "regist interval Interval Main 2");
		assertTrue(printed + "\n" + output(), appears(target, 60));
	}

	@Test(timeout = 240000)
	public void mailTriggerPollsTheMailboxAndRunsTheFlowWithTheMail() throws Exception {
		File target = new File(tmp.getRoot(), "fired/mail.txt");
		File xfp = project("Mailbox", "", target);
		GreenMailUtil.sendTextEmail("bob@localhost", "alice@localhost", "Order 42", "two boxes of pears", mail.getSmtp().getServerSetup());
		String printed = flowControl("regist project " + xfp.getName(), "regist mail Mailbox Main 2 mailbox");
		assertTrue(printed + "\n" + output(), appears(target, 60));
		Thread.sleep(1000);
		assertTrue(Files.readString(target.toPath()), Files.readString(target.toPath()).contains("two boxes of pears"));
	}

	@Test(timeout = 240000)
	public void queueTriggerPollsTheQueueAndRunsTheFlowWithTheMessage() throws Exception {
		File target = new File(tmp.getRoot(), "fired/queue.txt");
		File xfp = project("OrderQueue", FlowRunner.output("Text"), target);
		Connection con = new ActiveMQConnectionFactory(brokerUrl).createConnection();
		try {
			Session session = con.createSession(false, Session.AUTO_ACKNOWLEDGE);
			session.createProducer(session.createQueue("trigger.orders")).send(session.createTextMessage("three crates of plums"));
		} finally {
			con.close();
		}
		String printed = flowControl("regist project " + xfp.getName(), "regist queue OrderQueue Main 2 orders dynamicQueues/trigger.orders");
		assertTrue(printed + "\n" + output(), appears(target, 60));
		Thread.sleep(1000);
		assertTrue(Files.readString(target.toPath()), Files.readString(target.toPath()).contains("three crates of plums"));
	}

	/**
	 * The trigger settings dialog, joined to the flow service as its main() joins it (without the
	 * login dialog), lists a trigger registered with FlowControl: its flow, type and next run.
	 */
	@Test(timeout = 240000)
	public void triggerSettingDialogListsTheRegisteredTrigger() throws Exception {
		File xfp = project("Listed", "", new File(tmp.getRoot(), "fired/listed.txt"));
		long registered = System.currentTimeMillis();
		String printed = flowControl("regist project " + xfp.getName(), "regist interval Listed Main 3600");
		long returned = System.currentTimeMillis();
		// the login FlowControl uses: /asu with the empty password
		ServerInfo info = new ServerInfo("127.0.0.1", flowPort, false, "/", "asu", null);
		FlowDeployClient client = new FlowDeployClient(new RestCallHandler(LoginUtil.getRESTBaseURLfromAddress(info.getAddress(), false)));
		client.login(LoginUtil.getCanonicalUserName(info.getDomain(), info.getUserName()), new Password(new char[0]), LoginUtil.getDefaultLifetime());
		assertTrue(client.validateServerVersion() != -1);
		TriggerSettingDialog.setupProfile(new UserProfile());
		TriggerSettingDialog[] dialog = new TriggerSettingDialog[1];
		SwingUtilities.invokeAndWait(() -> {
			dialog[0] = new TriggerSettingDialog((Frame) null, "TriggerSetting", false);
			dialog[0].setServerInfo(info, client);
			dialog[0].setVisible(true);
		});
		try {
			Map<String, Object> row = null;
			long end = System.currentTimeMillis() + 30000;
			while (row == null && System.currentTimeMillis() < end) {
				Thread.sleep(500);
				List<Map<String, Object>> found = new ArrayList<>();
				SwingUtilities.invokeAndWait(() -> rows(dialog[0], found));
				row = found.stream().filter(r -> "/asu.Listed.Main".equals(String.valueOf(r.get(UI.LABEL_FLOW)))).findFirst().orElse(null);
			}
			assertTrue(printed + "\n" + output(), row != null);
			assertTrue(row.toString(), TriggerTypeManager.getTriggerType(TriggerSettingDialog.INTERVAL_TRIGGER_TYPE).equals(row.get("type")));
			// the next run: at its start (the registration) or, once run there, an hour later
			List<String> next = new ArrayList<>();
			for (long t = registered / 1000 * 1000; t <= returned; t += 1000) {
				next.add(TriggerType.formatDate(t));
				next.add(TriggerType.formatDate(t + 3600000));
			}
			assertTrue(row.toString(), next.contains(String.valueOf(row.get(UI.LABEL_NEXT_EXEC))));
		} finally {
			SwingUtilities.invokeAndWait(() -> {
				if (dialog[0] != null) {
					dialog[0].dispose();
				}
			});
			client.logout();
		}
	}

	/**
	 * The trigger manager window's pane, joined to the flow service as File > Connect Server joins
	 * it (its login through the trigger manager's controller), lists a registered trigger and, in
	 * its monitor view, the flow service's workers.
	 */
	@Test(timeout = 240000)
	public void triggerManagerListsTheTriggersAndTheWorkers() throws Exception {
		File xfp = project("Managed", "", new File(tmp.getRoot(), "fired/managed.txt"));
		String printed = flowControl("regist project " + xfp.getName(), "regist interval Managed Main 3600");
		ControllerImpl controller = new ControllerImpl(new ServerInfo("127.0.0.1", flowPort, false, "/", "asu", null), new Password(new char[0]));
		assertTrue(controller.login(new ReconnectHandler(UI.APPLICATION_NAME, LoginUtil.getDefaultLifetime())));
		TriggerManagerPane.setupProfile(new UserProfile());
		TriggerManagerPane[] pane = new TriggerManagerPane[1];
		SwingUtilities.invokeAndWait(() -> {
			pane[0] = new TriggerManagerPane();
			pane[0].setControllers(controller, controller);
		});
		Map<String, Object> row = null;
		long end = System.currentTimeMillis() + 30000;
		while (row == null && System.currentTimeMillis() < end) {
			Thread.sleep(500);
			List<Map<String, Object>> found = new ArrayList<>();
			SwingUtilities.invokeAndWait(() -> rows(pane[0], found));
			row = found.stream().filter(r -> "/asu.Managed.Main".equals(String.valueOf(r.get(UI.LABEL_FLOW)))).findFirst().orElse(null);
		}
		assertTrue(printed + "\n" + output(), row != null);
		int[] workers = new int[1];
		SwingUtilities.invokeAndWait(() -> {
			// View > the monitor
			javax.swing.JMenuBar bar = pane[0].getMenuBar();
			bar.getMenu(bar.getMenuCount() - 1).getItem(1).doClick();
			workers[0] = tableModel(pane[0], WorkerTableModel.class).getRowCount();
		});
		assertEquals(4, workers[0]);
		controller.logout();
	}

	/**
	 * The DB specification window's server node, as MainFrame joins it, lists the flow service's
	 * connection to the local PostgreSQL and its tables, and has the server write the report of a
	 * table in the design of the report settings, as Write Report does.
	 */
	@Test(timeout = 240000)
	public void dbSpecificationWindowWritesTheReportOfATable() throws Exception {
		try (java.sql.Connection con = DriverManager.getConnection(PG_URL, "asteria", "asteria"); Statement st = con.createStatement()) {
			st.execute("DROP TABLE IF EXISTS spec_orders");
			st.execute("CREATE TABLE spec_orders (id INT PRIMARY KEY, amount NUMERIC(10,2) NOT NULL, note VARCHAR(40))");
		}
		ServerInfo info = new ServerInfo("127.0.0.1", flowPort, false, "/", "asu", null);
		ServerTreeModel model = new ServerTreeModel(new ServerInfo[] {info});
		ServerNode node = (ServerNode) model.getChild(model.getRoot(), model.getChildCount(model.getRoot()) - 1);
		assertTrue(node.login(info, new Password(new char[0])));
		assertEquals("pg", node.getConnectionList()[0].getName());
		assertTrue(Arrays.asList(node.getRDBTableList("pg", false)).contains("public.spec_orders"));
		byte[] report = node.getSchemaSpecifications("pg", new String[] {"public.spec_orders"}, "Orders", "alice", "2026/01/05",
				DBReportConfig.getDesignConfig().getValue("COLOR"), false);
		StringBuilder cells = new StringBuilder("|");
		try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(report))) {
			for (Row row : wb.getSheet("spec_orders")) {
				row.forEach(c -> cells.append(new DataFormatter().formatCellValue(c)).append('|'));
			}
		}
		assertTrue(cells.toString(), cells.toString().matches("(?s).*\\|amount\\|+numeric\\|+10,2\\|+NOT NULL\\|.*\\|note\\|+varchar\\|+40\\|+NULL\\|.*"));
	}

	/** The first table in the window whose model is of the given class. */
	private static javax.swing.table.TableModel tableModel(Container c, Class<?> type) {
		for (Component child : c.getComponents()) {
			if (child instanceof JTable && type.isInstance(((JTable) child).getModel())) {
				return ((JTable) child).getModel();
			} else if (child instanceof Container) {
				javax.swing.table.TableModel m = tableModel((Container) child, type);
				if (m != null) {
					return m;
				}
			}
		}
		return null;
	}

	/** Adds the rows of the trigger tables in the window: each its cells by column name, and its trigger's type (as the dialog's tree sorts it) as "type". */
	private static void rows(Container c, List<Map<String, Object>> rows) {
		for (Component child : c.getComponents()) {
			if (child instanceof JTable && ((JTable) child).getModel() instanceof TriggerTableModel) {
				JTable table = (JTable) child;
				for (int r = 0; r < table.getRowCount(); r++) {
					Map<String, Object> cells = new HashMap<>();
					for (int col = 0; col < table.getColumnCount(); col++) {
						cells.put(table.getColumnName(col), table.getValueAt(r, col));
					}
					cells.put("type", TriggerTypeManager.getTriggerType(((TriggerTableModel) table.getModel()).getTrigger(table.convertRowIndexToModel(r))));
					rows.add(cells);
				}
			} else if (child instanceof Container) {
				rows((Container) child, rows);
			}
		}
	}
}
