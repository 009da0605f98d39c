/*
 * Launches one flow service for the whole class on a temporary data folder with two free ports. It
 * registers a project Jobs of five flows through flow-ctrl, then drives the running service from
 * outside: FlowExec, /flow-rpc, flow-ctrl in-process and as its own process, a SOAP call, the WSDL
 * dialog, /help and the Purge task. All tests share the static service, data, port and httpPort
 * that startService sets, so each relies on Jobs having been registered there. Failure messages
 * append service.output(), so a failed assertion carries the service's log.
 */
package com.pelvonia.asteria.flowengine2.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvonia.asteria.flowengine2.client.FlowDeployClient;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.thinclient.FlowExecuteClient;
import com.pelvonia.asteria.flowengine2.thinclient.FlowRequest;
import com.pelvonia.asteria.flowengine2.thinclient.FlowResponse;
import com.pelvonia.asteria.flowengine2.trigger2.SOAPTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamType;
import com.pelvonia.asteria.repository.client.ExternalFileClient;
import com.pelvonia.asteria.rest.RestCallHandler;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.testutil.FlowRunner;
import com.pelvonia.asteria.testutil.FlowService;
import com.pelvonia.asteria.testutil.Framework;
import com.pelvonia.asteria.testutil.Http;
import com.pelvonia.asteria.testutil.Install;
import com.pelvonia.asteria.tm.wsdl.WSDLDialog;
import com.pelvonia.asteria.util.file.FileUtil;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The processes and contexts of the shipped flowservice.ifx, its engine processes below the
 * licence check ({@link ServerEngineAccepter}): high-priority requests go to their own process,
 * ParallelSubFlow runs its sub-flows on the parallel process's workers, a flow run in trace mode
 * writes its trace, flow-ctrl lists the running requests and ends at the end of its input, the
 * FlowService-HTTPD process answers SOAP calls at /soap, Admin-HTTPD serves /help (a missing x.html
 * from x_jp.html) and takes maintenance.Purge's check-point request, which comes without a login.
 */
public class FlowServiceProcessesIT {
	/**
	 * Holds the data folder, Jobs.xfp, commands.txt and the purge build file, and serves as
	 * user.home of the separate FlowControl process; JUnit deletes it after the class.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Declares a UTF-8 CSV stream with one String field Name. It is the input of Main and Sub and
	 * the Mapper's output in Traced.
	 */
	private static final String CSV_NAME = "<Output stream=\"CSV\"><Property name=\"Encoding\">UTF-8</Property>"
			+ FlowRunner.fields("Name:String") + "</Output>";

	private static Framework service;
	private static File data;
	/**
	 * The port that /flow-rpc, the REST services, flow-ctrl, /help and the purge URL all use.
	 */
	private static int port;
	/**
	 * Used only for the SOAP call at /soap.
	 */
	private static int httpPort;

	@BeforeClass
	public static void startService() throws Exception {
		data = Install.newDataFolder(tmp.getRoot());
		// The home folder of user /asu; the trace test writes its templates here and expects
		// traced.log here, so the folder must exist before it writes them.
		new File(data, "home/asu").mkdirs();
		port = Framework.freePort();
		httpPort = Framework.freePort();
		// Comma-separated Name=class pairs, passed as the components parameter that
		// ServerEngineAccepter splits and registers; the flows below use Mapper, RecordLoop,
		// ParallelSubFlow and Sleep by these names.
		String components = "Start=com.pelvonia.asteria.flowlibrary2.component.control.StartComponent,"
				+ "End=com.pelvonia.asteria.flowlibrary2.component.control.EndComponent,"
				+ "Mapper=com.pelvonia.asteria.flowlibrary2.mapper.MapperComponent,"
				+ "RecordLoop=com.pelvonia.asteria.flowlibrary2.component.control.RecordLoopComponent,"
				+ "ParallelSubFlow=com.pelvonia.asteria.flowengine2.parallel.ParallelSubFlowComponent,"
				+ "Sleep=com.pelvonia.asteria.flowlibrary2.component.system.SleepComponent";
		// The generated testservice.ifx gets both ports, the AAC parameter INTERNAL and the
		// components list; the service is launched with this JVM's class path.
		service = Framework.launch(data, "testservice.ifx", FlowService.shipped(port, httpPort,
				"<param name=\"AAC\">INTERNAL</param><param name=\"components\">" + components + "</param>"),
				System.getProperty("java.class.path"));
		// Main runs Sub for each record of its input in parallel and packs their records; Slow sleeps
		String flows = FlowRunner.chain("Main", CSV_NAME, "<Component parts=\"RecordLoop\"/>\n",
				"<Component parts=\"ParallelSubFlow\"><Property name=\"Flow\">Sub</Property><Property name=\"LoopStart\">C1</Property>"
						+ "<Property name=\"ParallelException\">continue</Property><Property name=\"PackRecords\">PackRecords</Property></Component>\n")
				+ FlowRunner.chain("Sub", CSV_NAME, copyNameToText("CSV"))
				+ FlowRunner.chain("Slow", "", "<Component parts=\"Sleep\"><Property name=\"SleepTime\">20000</Property></Component>\n")
				+ FlowRunner.chain("Greet", "<Output stream=\"ParameterList\">" + FlowRunner.fields("Name:String") + "</Output>",
						copyNameToText("ParameterList"))
				// Traced runs Sub for its parameter Name; its trace goes to its debug log, both in the owner's home
				+ FlowRunner.withVariables(FlowRunner.chain("Traced", "<Property name=\"ArgumentSyncFlowVariables\">true</Property>",
						"<Component parts=\"Mapper\"><Property name=\"Mappings\"><m:Mapping name=\"Copy\"><m:Input name=\"Name\" type=\"flowVariable\"/>"
								+ "<m:Output name=\"Name\" type=\"field\"/></m:Mapping></Property>" + CSV_NAME + "</Component>\n",
						"<Component parts=\"RecordLoop\"/>\n",
						"<Component parts=\"ParallelSubFlow\"><Property name=\"Flow\">Sub</Property><Property name=\"LoopStart\">C2</Property>"
								+ "<Property name=\"ParallelException\">continue</Property><Property name=\"PackRecords\">PackRecords</Property></Component>\n")
						.replaceFirst(">\n", ">\n  <Property name=\"DebugLog\">traced.log</Property><Property name=\"TraceTemplate\">trace.vm</Property>"
								+ "<Property name=\"TraceEnvelopeTemplate\">envelope.vm</Property>\n"), "<Field name=\"Name\" type=\"String\"/>");
		// The project file goes into tmp's root, the same folder flowControl hands to
		// FlowService.control, and is registered below by its bare name Jobs.xfp.
		Files.writeString(new File(tmp.getRoot(), "Jobs.xfp").toPath(), FlowRunner.project("Jobs", flows));
		// Polls flow-ctrl once a second, for up to 120 s, until its printed text contains >list
		// project. If the deadline passes, the loop just ends and the registration assertion below
		// fails with the service's log.
		long end = System.currentTimeMillis() + 120000;
		while (!flowControl("list project").contains(">list project") && System.currentTimeMillis() < end) {
			Thread.sleep(1000);
		}
		// Registers and lists in one flow-ctrl run; Jobs in the listing shows the registration
		// took.
		String printed = flowControl("regist project Jobs.xfp", "list project");
		assertTrue(printed + "\n" + service.output(), printed.contains("Jobs"));
	}

	@AfterClass
	public static void stopService() throws Exception {
		// service is still null when the launch threw, and then there is nothing to stop.
		if (service != null) {
			service.stop();
		}
	}

	/**
	 * A Mapper that copies input field Name to output field Text of the given stream; Sub uses it
	 * with CSV and Greet with ParameterList, so each result is the name the flow got.
	 */
	private static String copyNameToText(String stream) {
		return "<Component parts=\"Mapper\"><Property name=\"Mappings\"><m:Mapping name=\"Copy\"><m:Input name=\"Name\" type=\"field\"/>"
				+ "<m:Output name=\"Text\" type=\"field\"/></m:Mapping></Property>" + FlowRunner.output(stream, "Text:String") + "</Component>\n";
	}

	/** Runs FlowControl of the install folder as /asu with the given script lines; returns what it printed. */
	private static String flowControl(String... lines) throws Exception {
		return FlowService.control(tmp.getRoot(), port, "/asu", null, lines);
	}

	/** Runs a flow of Jobs through /flow-rpc as /asu, with a CSV input when one is given. */
	private static FlowResponse execute(String flow, String csv) throws Exception {
		// Makes a new client per call, logged in as /asu with an empty password; a null csv sends
		// no stream, since Slow takes none.
		FlowExecuteClient client = new FlowExecuteClient("http://127.0.0.1:" + port + "/flow-rpc");
		client.login("/asu", "");
		FlowRequest request = new FlowRequest();
		request.setUserName("/asu");
		request.setProjectName("Jobs");
		request.setFlowName(flow);
		if (csv != null) {
			request.setStream(StreamType.CSV, csv);
		}
		return client.execute(request);
	}

	@Test(timeout = 180000)
	public void highPriorityRequestGoesToItsOwnProcess() throws Exception {
		// Runs FlowExec of the install folder in its own JVM with a 90 s limit and -mode:high,
		// which routes the Greet request to the high-priority queue.
		String printed = Install.run(90, null, Collections.emptyList(), "com.pelvonia.asteria.flowengine2.thinclient.app.FlowExec",
				"-host:127.0.0.1", "-port:" + port, "-user:/asu", "-project:Jobs", "-flow:Greet", "-mode:high");
		// the high-priority worker takes it and, with no licence, answers with its plan check
		assertTrue(printed + service.output(), printed.contains("ErrorCode: FLEX_F_9003"));
		// The worker's thread name in the service log shows that the
		// FlowService-Engine-HighPriority process took the request.
		assertTrue(service.output(), service.output().matches("(?s).*FlowService-Engine-HighPriority\\.worker\\.\\d+\\] FLEG_F_9003.*"));
	}

	@Test(timeout = 180000)
	public void parallelSubFlowRunsItsSubFlowsOnTheParallelWorkers() throws Exception {
		// Three CSV records, so Main's RecordLoop starts Sub three times in parallel.
		FlowResponse response = execute("Main", "a\nb\nc\n");
		assertTrue(service.output(), response.isSucceed());
		String[] lines = response.getStreamAsString().trim().split("\r?\n");
		// Sorted because the parallel sub-flows may pack their records in any order; each line is
		// one CSV value in quotes.
		Arrays.sort(lines);
		assertEquals(List.of("\"a\"", "\"b\"", "\"c\""), Arrays.asList(lines));
		// A thread name of the parallel process in the log shows the sub-flows ran on its workers.
		assertTrue(service.output(), service.output().contains("FlowService-Engine-Parallel.worker"));
	}

	@Test(timeout = 180000)
	public void traceModeWritesTheFlowsTraceThroughItsTemplates() throws Exception {
		File home = new File(data, "home/asu");
		// trace.vm writes one line per component, such as traced C1; envelope.vm wraps $main in a
		// trace element.
		Files.writeString(new File(home, "trace.vm").toPath(), "traced $component.name\n");
		Files.writeString(new File(home, "envelope.vm").toPath(), "<trace>$main</trace>\n");
		// its sub-flow runs in trace mode too, on the parallel process's workers
		String printed = flowControl("exec Jobs Traced -mode:trace -p:Name=World");
		// flow-ctrl prints the flow's result, whose CSV value is the name passed with -p.
		assertTrue(printed + service.output(), printed.contains("\"World\""));
		String trace = Files.readString(new File(home, "traced.log").toPath());
		// The log must be one trace element holding a traced C1 line and, after it, a traced C3
		// line; what lies between them is not checked.
		assertTrue(trace, trace.matches("(?s)<trace>.*traced C1\n.*traced C3\n.*</trace>\n"));
	}

	@Test(timeout = 180000)
	public void flowControlListsTheRunningRequest() throws Exception {
		// Slow sleeps 20000 ms, so its request stays in the running list long enough to be seen.
		// An exception in this thread is dropped, and the listing assertion fails instead.
		Thread slow = new Thread(() -> {
			try {
				execute("Slow", null);
			} catch (Exception e) {
				// the listing below reports it
			}
		});
		slow.start();
		String printed = "";
		// Calls list request back to back for up to 15 s until the Slow request shows. The thread
		// is not joined, and the flow keeps running after the test.
		long end = System.currentTimeMillis() + 15000;
		while (!printed.contains("/asu.Jobs.Slow") && System.currentTimeMillis() < end) {
			printed = flowControl("list request");
		}
		// Expects, after the >list request line, one token, then /asu.Jobs.Slow and later running.
		assertTrue(printed + service.output(), printed.matches("(?s).*>list request\\s+\\S+\\s+/asu\\.Jobs\\.Slow\\s.*running.*"));
	}

	/** flow-ctrl reading its commands from a file rather than a console ends at the file's end. */
	@Test(timeout = 180000)
	public void flowControlEndsAtTheEndOfItsInput() throws Exception {
		File commands = new File(tmp.getRoot(), "commands.txt");
		Files.writeString(commands.toPath(), "list project\n");
		// Starts FlowControl in a separate JVM with the install libraries and user.home set to
		// tmp. Its stdin comes from the file, and all its output is discarded, so nothing has to
		// drain its pipe.
		Process flowControl = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Duser.home=" + tmp.getRoot(), "-cp", Install.libraries(), "com.pelvonia.asteria.flowengine2.client.command.FlowControl",
				"-host:127.0.0.1", "-port:" + port, "-user:/asu").redirectInput(commands).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// waitFor returns false if the process is still running after 60 s, meaning it did not end
		// at the end of its input; destroyForcibly then ends it either way, so it does not outlive
		// the test.
		boolean ended = flowControl.waitFor(60, TimeUnit.SECONDS);
		flowControl.destroyForcibly();
		assertTrue(service.output(), ended);
	}

	@Test(timeout = 180000)
	public void soapCallRunsTheFlowOfItsSoapTrigger() throws Exception {
		// Registers, as /asu, a SOAP trigger mapping method greet of namespace urn:greeting to
		// flow Greet of /asu's Jobs, then logs out before the call.
		FlowDeployClient client = new FlowDeployClient(new RestCallHandler("http://127.0.0.1:" + port));
		client.login("/asu", new Password(new char[0]), 600);
		client.registerTrigger(new SOAPTrigger("urn:greeting", "greet", new TriggerObject(new ProjectId("/asu", "Jobs"), "Greet")));
		client.logout();
		// The SOAP call goes to httpPort, the FlowService-HTTPD port, with an empty quoted
		// SOAPAction header.
		HttpURLConnection c = Http.open("POST", "http://127.0.0.1:" + httpPort + "/soap", "SOAPAction", "\"\"");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		// An RPC-encoded body: element greet in namespace urn:greeting with one string part Name =
		// World, for Greet's ParameterList field Name.
		c.getOutputStream().write(("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
				+ "<soapenv:Body><ns:greet xmlns:ns=\"urn:greeting\" soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
				+ "<Name xsi:type=\"xsd:string\">World</Name></ns:greet></soapenv:Body></soapenv:Envelope>").getBytes("UTF-8"));
		// Http.send gives the status code in element 0 and the body in element 1.
		String[] answer = Http.send(c, null);
		assertEquals(answer[1] + service.output(), "200", answer[0]);
		// Greet copies Name to Text, so the response's Text part must be World.
		assertTrue(answer[1], answer[1].matches("(?s).*<ns1:greetResponse .*<Text xsi:type=\"xsd:string\">World</Text>.*"));
	}

	@Test(timeout = 180000)
	public void wsdlExportWritesTheSoapTriggersWsdl() throws Exception {
		FlowDeployClient client = new FlowDeployClient(new RestCallHandler("http://127.0.0.1:" + port));
		client.login("/asu", new Password(new char[0]), 600);
		// A second trigger on its own namespace. The service is shared, so the trigger list may
		// also hold the SOAP test's trigger, and the assertion accepts any urn: namespace.
		client.registerTrigger(new SOAPTrigger("urn:export", "greet", new TriggerObject(new ProjectId("/asu", "Jobs"), "Greet")));
		WSDLDialog dialog = new WSDLDialog((JFrame)null, client, new Vector<>(List.of(client.getTriggerList(SOAPTrigger.TYPE))));
		// The dialog's file path field is private, so it is set by reflection before the default
		// button starts the export.
		Field path = WSDLDialog.class.getDeclaredField("_txtFilePath");
		path.setAccessible(true);
		((JTextField)path.get(dialog)).setText("export.wsdl");
		dialog.getRootPane().getDefaultButton().doClick();
		// Reads the exported file back through the same logged-in client, which is why the logout
		// comes after the download.
		String wsdl = new String(new ExternalFileClient(client).download("export.wsdl").readAllBytes(), "UTF-8");
		client.logout();
		assertTrue(wsdl, wsdl.contains("targetNamespace=\"urn:") && wsdl.contains("greet"));
	}

	@Test(timeout = 180000)
	public void helpMakesItsIndexInTheHelpFolder() throws Exception {
		// the designer's help pages of one language, as they lie in the install folder's help folder
		File en = new File(Install.HOME, "webapps/help/en");
		// Install.HOME is shared by every test, so the help folder made here is deleted in the
		// finally block whatever the outcome.
		new File(en, "flow/designer").mkdirs();
		new File(en, "flow/mc").mkdirs();
		try (InputStream palette = getClass().getResourceAsStream("/com/pelvonia/asteria/flowbuilder2/conf/PaletteDefine.xconf")) {
			// POSTs the palette definition from the class path to /help/makeIndex with
			// Accept-Language en, the language of the folder made above.
			HttpURLConnection c = Http.open("POST", "http://127.0.0.1:" + port + "/help/makeIndex", "Accept-Language", "en");
			c.setDoOutput(true);
			palette.transferTo(c.getOutputStream());
			assertEquals(service.output(), "200", Http.send(c, null)[0]);
			// The index file can only be fetched once makeIndex has written it into flow/designer.
			String[] list = Http.send(Http.open("GET", "http://127.0.0.1:" + port + "/help/en/flow/designer/connection_list.json", "", null), null);
			assertEquals(list[1], "200", list[0]);
		} finally {
			FileUtil.deleteRecursive(en);
		}
	}

	@Test(timeout = 180000)
	public void helpServesAMissingPageFromItsJpFile() throws Exception {
		File dir = new File(Install.HOME, "webapps/help/fallback");
		dir.mkdirs();
		// larger than the response buffer (1024 bytes), so its first bytes go out while it is served
		String page = "<html><body>" + "fs_b_jp ".repeat(300) + "</body></html>";
		try {
			Files.writeString(new File(dir, "fs_b_jp.html").toPath(), page);
			// Only fs_b_jp.html exists, so asking for fs_b.html exercises the fallback.
			String[] answer = Http.send(Http.open("GET", "http://127.0.0.1:" + port + "/help/fallback/fs_b.html", "", null), null);
			assertEquals(answer[1], "200", answer[0]);
			// The page is 12 + 8 × 300 + 14 = 2426 characters, more than twice the buffer, so the
			// whole body must arrive unchanged.
			assertEquals(page, answer[1]);
		} finally {
			FileUtil.deleteRecursive(dir);
		}
	}

	@Test(timeout = 180000)
	public void purgeAsksTheServiceToPurgeCheckPointsWithoutLogin() throws Exception {
		File build = tmp.newFile("maintenance.xml");
		// Purges files older than 30 days from an empty logs folder, so only the check-point
		// request, sent with no login settings, is tested.
		Files.writeString(build.toPath(), "<project name=\"maintenance\" default=\"purge\">\n"
				+ " <taskdef name=\"purge\" classname=\"com.pelvonia.asteria.flowengine2.maintenance.Purge\"/>\n"
				+ " <target name=\"purge\"><purge daysBefore=\"30\" checkPointDaysBefore=\"7\" verbose=\"true\" url=\"http://127.0.0.1:" + port + "\">\n"
				+ "  <fileset dir=\"" + tmp.newFolder("logs").getPath() + "\" includes=\"*.log\"/>\n"
				+ " </purge></target>\n</project>\n");
		String printed = Install.run(60, null, List.of(), "com.pelvonia.asteria.flowengine2.maintenance.Purge", build.getPath(), "purge", "info");
		assertTrue(printed, printed.contains("CheckPoint Purge Before"));
		// Besides the check-point line, nothing printed may contain Exception, so a refused
		// request fails here.
		assertFalse(printed + service.output(), printed.contains("Exception"));
	}
}
