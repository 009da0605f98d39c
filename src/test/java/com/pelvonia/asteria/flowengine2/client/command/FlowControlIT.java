/*
 * Checks the FlowControl command-line client against a flow service that holds a project Hello.
 * One service serves every test. Most tests run the client through Install.run with a script file
 * and the user on the command line. One test runs it as a child process whose input comes from a
 * file, so it must prompt for the user and password.
 */
package com.pelvonia.asteria.flowengine2.client.command;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvonia.asteria.testutil.FlowService;
import com.pelvonia.asteria.testutil.Install;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * FlowControl (flow-ctrl) of the install folder runs a script against the shipped flow service
 * started as {@link FlowService} starts it: it logs in, lists the projects, executes a flow with a
 * parameter and reports a wrong flow name; its hidden showlib command names the jar a class comes
 * from. Without -user and -password it reads both from its input, also with no console.
 */
public class FlowControlIT {
	/**
	 * A class rule, so one folder holds the single service and every script file the tests write.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Started once for all tests; each test only reads from it or runs a script against its port.
	 */
	private static FlowService service;

	@BeforeClass
	public static void startService() throws Exception {
		service = FlowService.start(tmp.getRoot(), "Hello", FlowService.nameToTextFlow(""));
	}

	@AfterClass
	public static void stopService() throws Exception {
		if (service != null) {
			service.stop();
		}
	}

	/**
	 * Writes the lines to a new script file, one command per line, and runs FlowControl as /asu
	 * with the given password. It waits up to 120 seconds and returns what the client printed.
	 */
	private static String flowControl(String password, String... lines) throws Exception {
		File script = tmp.newFile();
		Files.write(script.toPath(), List.of(lines));
		return Install.run(120, null, List.of(), "com.pelvonia.asteria.flowengine2.client.command.FlowControl",
				"-host:127.0.0.1", "-port:" + service.port, "-user:/asu", "-password:" + password, "-script:" + script.getPath());
	}

	@Test(timeout = 180000)
	public void scriptListsExecutesAndReportsAWrongFlow() throws Exception {
		String printed = flowControl("", "list project", "exec Hello Main -p:Name=World", "exec Hello NoSuchFlow",
				"showlib com.pelvonia.asteria.flowengine2.client.command.FlowControl");
		String all = printed + "\nservice:\n" + service.output();
		// Each command is echoed after a ">" prompt, so the text before the first prompt comes
		// first, then one part per command: four commands give five parts.
		String[] parts = printed.split(">");
		assertTrue(all, parts.length == 5);
		assertTrue(all, parts[1].startsWith("list project") && parts[1].contains("/asu") && parts[1].contains("Hello"));
		assertTrue(all, parts[2].startsWith("exec Hello Main") && parts[2].contains("World"));
		// The error for the missing flow names it in full, as user, project and flow joined by
		// dots.
		assertTrue(all, parts[3].startsWith("exec Hello NoSuchFlow") && parts[3].contains("/asu.Hello.NoSuchFlow"));
		assertFalse(all, parts[3].contains("World"));
		// showlib prints the location of the class file inside the jar it was loaded from.
		assertTrue(all, parts[4].contains("asteria.jar!/com/pelvonia/asteria/flowengine2/client/command/FlowControl.class"));
	}

	@Test(timeout = 180000)
	public void userAndPasswordAreReadFromRedirectedInput() throws Exception {
		// Only the script is given on the command line; the user and password come from the input
		// file, "/asu" and then an empty password line.
		File script = tmp.newFile();
		Files.write(script.toPath(), List.of("list project"));
		File input = tmp.newFile();
		Files.write(input.toPath(), List.of("/asu", ""));
		File out = tmp.newFile();
		// Started directly rather than through Install.run, so standard input can come from a file
		// and no console is attached. Errors are merged into the output file, so the prompt is
		// captured.
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", Install.libraries(),
				"com.pelvonia.asteria.flowengine2.client.command.FlowControl", "-host:127.0.0.1", "-port:" + service.port,
				"-script:" + script.getPath()).redirectInput(input).redirectErrorStream(true).redirectOutput(out).start();
		assertTrue(process.waitFor(120, TimeUnit.SECONDS));
		String printed = Files.readString(out.toPath());
		assertTrue(printed, printed.contains("Password:") && printed.contains("Hello"));
		// Reading the password with no console must not fail with a NullPointerException.
		assertFalse(printed, printed.contains("NullPointerException"));
	}

	@Test(timeout = 180000)
	public void wrongPasswordIsRefused() throws Exception {
		String printed = flowControl("wrong", "list project");
		assertTrue(printed, printed.contains("Invalid password"));
		// No command echo after the prompt shows that the script never ran once the login was
		// refused.
		assertFalse(printed, printed.contains(">list project"));
	}
}
