package com.pelvonia.asteria.pitman;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvonia.asteria.testutil.FlowRunner;
import com.pelvonia.asteria.testutil.Install;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs flows of project files with ConsoleApp as the README does. The components, functions and
 * connection types come from lib/components/asteria-components.jar. There is no licence, so the
 * parts whose class declares a plan (Start, End, SubFlow, loops, branches...) are not registered
 * and the run ends at the flow compile with the program's own messages.
 */
public class ConsoleAppIT {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs flow of the project (the given Flow elements, written to a project file) with ConsoleApp; returns its output. */
	private String run(String projectName, String flows, String flow, String... options) throws Exception {
		File data = Install.newDataFolder(tmp.getRoot());
		File xfp = new File(tmp.getRoot(), "project.xfp");
		Files.write(xfp.toPath(), FlowRunner.project(projectName, flows).getBytes(StandardCharsets.UTF_8));
		File conf = new File(tmp.getRoot(), "engine.properties");
		String props = "JARFILE_DIR=" + new File(Install.HOME, "lib/components").getPath() + "\n"
				+ "TRANSACTION_DIR=" + new File(tmp.getRoot(), "transaction").getPath() + "\n"
				+ "AAC_HOME=" + new File(tmp.getRoot(), "home").getPath() + "\n";
		Files.write(conf.toPath(), props.replace("\\", "/").getBytes(StandardCharsets.UTF_8));
		List<String> args = new ArrayList<>(Arrays.asList(xfp.getPath(), flow, "-conf:" + conf.getPath()));
		args.addAll(Arrays.asList(options));
		return Install.run(120, null, Collections.singletonList("-Dasteria.data.home=" + data.getPath()),
				"com.pelvonia.asteria.pitman.ConsoleApp", args.toArray(new String[0]));
	}

	/**
	 * A flow of the given parts linked one after the other, each named as the program's messages
	 * name it in {@link #assertEndsAtLicence} (part + "1"); head goes before the components.
	 */
	private static String linked(String flowName, String head, String... parts) {
		StringBuilder sb = new StringBuilder(" <Flow name=\"" + flowName + "\">\n" + head);
		StringBuilder links = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			sb.append("  <Component parts=\"" + parts[i] + "\" name=\"" + parts[i] + "1\"/>\n");
			if (i > 0) {
				links.append("  <Link name=\"L" + i + "\"><Input name=\"" + parts[i - 1] + "1\"/><Output name=\"" + parts[i] + "1\"/></Link>\n");
			}
		}
		return sb.append(links).append(" </Flow>\n").toString();
	}

	private static void assertEndsAtLicence(String out, String project, String flow, String... unlicensed) {
		assertTrue(out, out.contains("Engine initialize: "));
		for (String part : unlicensed) {
			assertTrue(out, out.contains("FLCP_E_2016: Component not registered : [Name=" + part + "1][Class=" + part + "]"));
		}
		assertTrue(out, out.contains("FLCP_E_2008: Compile error detected : " + flow));
		assertTrue(out, out.contains("Flow not found: " + project + "." + flow));
	}

	@Test
	public void mapperWithStringAndMathFunctions() throws Exception {
		String out = run("Calc", linked("Main", "", "Start", "Mapper", "End"), "Main");
		assertEndsAtLicence(out, "Calc", "Main", "Start", "End");
		// the Mapper declares no licence: it is registered from the component jar
		assertFalse(out, out.contains("[Name=Mapper1][Class=Mapper]"));
	}

	@Test
	public void branchLoopAndSubFlow() throws Exception {
		String out = run("Loops", linked("Main", "", "Start", "Switch", "RecordLoop", "SubFlow", "End")
				+ linked("Sub", "", "SubFlowStart", "SubFlowEnd"), "Main");
		assertEndsAtLicence(out, "Loops", "Main", "Start", "Switch", "RecordLoop", "SubFlow", "End", "SubFlowStart",
				"SubFlowEnd");
	}

	@Test
	public void exceptionFlowHandlesAFailure() throws Exception {
		String out = run("Fails", linked("Main", "  <Property name=\"Exception\">OnError</Property>\n", "Start", "Exception", "End")
				+ linked("OnError", "", "Start", "ExceptionReturn"), "Main");
		assertEndsAtLicence(out, "Fails", "Main", "Start", "Exception", "End", "ExceptionReturn");
	}

	@Test
	public void parameterGivenWithP() throws Exception {
		String out = run("Params", linked("Main", "  <Variables><Field name=\"Greeting\" type=\"String\" default=\"none\"/></Variables>\n",
				"Start", "Mapper", "End"), "Main", "-p:Greeting=hello=world");
		// the parameter is read, but the Start that would take it is not registered without a licence
		assertFalse(out, out.contains("pitman PROJECT-FILENAME"));
		assertEndsAtLicence(out, "Params", "Main", "Start", "End");
	}
}
