package com.pelvonia.asteria.pitman;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
	private static final String NS = "http://www.pelvonia.com/asteria/flowengine";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String run(String project, String flow, String... options) throws Exception {
		File data = Install.newDataFolder(tmp.getRoot());
		File xfp = new File(tmp.getRoot(), "project.xfp");
		Files.write(xfp.toPath(), project.getBytes(StandardCharsets.UTF_8));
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
		String xfp = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<Project xmlns=\"" + NS + "\" name=\"Calc\">\n"
				+ " <Flow name=\"Main\">\n"
				+ "  <Component parts=\"Start\" name=\"Start1\"/>\n"
				+ "  <Component parts=\"Mapper\" name=\"Mapper1\"/>\n"
				+ "  <Component parts=\"End\" name=\"End1\"/>\n"
				+ "  <Link name=\"L1\"><Input name=\"Start1\"/><Output name=\"Mapper1\"/></Link>\n"
				+ "  <Link name=\"L2\"><Input name=\"Mapper1\"/><Output name=\"End1\"/></Link>\n"
				+ " </Flow>\n"
				+ "</Project>\n";
		String out = run(xfp, "Main");
		assertEndsAtLicence(out, "Calc", "Main", "Start", "End");
		// the Mapper declares no licence: it is registered from the component jar
		assertFalse(out, out.contains("[Name=Mapper1][Class=Mapper]"));
	}

	@Test
	public void branchLoopAndSubFlow() throws Exception {
		String xfp = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<Project xmlns=\"" + NS + "\" name=\"Loops\">\n"
				+ " <Flow name=\"Main\">\n"
				+ "  <Component parts=\"Start\" name=\"Start1\"/>\n"
				+ "  <Component parts=\"Switch\" name=\"Switch1\"/>\n"
				+ "  <Component parts=\"RecordLoop\" name=\"RecordLoop1\"/>\n"
				+ "  <Component parts=\"SubFlow\" name=\"SubFlow1\"/>\n"
				+ "  <Component parts=\"End\" name=\"End1\"/>\n"
				+ "  <Link name=\"L1\"><Input name=\"Start1\"/><Output name=\"Switch1\"/></Link>\n"
				+ "  <Link name=\"L2\"><Input name=\"Switch1\"/><Output name=\"RecordLoop1\"/></Link>\n"
				+ "  <Link name=\"L3\"><Input name=\"RecordLoop1\"/><Output name=\"SubFlow1\"/></Link>\n"
				+ "  <Link name=\"L4\"><Input name=\"SubFlow1\"/><Output name=\"End1\"/></Link>\n"
				+ " </Flow>\n"
				+ " <Flow name=\"Sub\">\n"
				+ "  <Component parts=\"SubFlowStart\" name=\"SubFlowStart1\"/>\n"
				+ "  <Component parts=\"SubFlowEnd\" name=\"SubFlowEnd1\"/>\n"
				+ "  <Link name=\"L1\"><Input name=\"SubFlowStart1\"/><Output name=\"SubFlowEnd1\"/></Link>\n"
				+ " </Flow>\n"
				+ "</Project>\n";
		String out = run(xfp, "Main");
		assertEndsAtLicence(out, "Loops", "Main", "Start", "Switch", "RecordLoop", "SubFlow", "End", "SubFlowStart",
				"SubFlowEnd");
	}

	@Test
	public void exceptionFlowHandlesAFailure() throws Exception {
		String xfp = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<Project xmlns=\"" + NS + "\" name=\"Fails\">\n"
				+ " <Flow name=\"Main\">\n"
				+ "  <Property name=\"Exception\">OnError</Property>\n"
				+ "  <Component parts=\"Start\" name=\"Start1\"/>\n"
				+ "  <Component parts=\"Exception\" name=\"Exception1\"/>\n"
				+ "  <Component parts=\"End\" name=\"End1\"/>\n"
				+ "  <Link name=\"L1\"><Input name=\"Start1\"/><Output name=\"Exception1\"/></Link>\n"
				+ "  <Link name=\"L2\"><Input name=\"Exception1\"/><Output name=\"End1\"/></Link>\n"
				+ " </Flow>\n"
				+ " <Flow name=\"OnError\">\n"
				+ "  <Component parts=\"Start\" name=\"Start1\"/>\n"
				+ "  <Component parts=\"ExceptionReturn\" name=\"ExceptionReturn1\"/>\n"
				+ "  <Link name=\"L1\"><Input name=\"Start1\"/><Output name=\"ExceptionReturn1\"/></Link>\n"
				+ " </Flow>\n"
				+ "</Project>\n";
		String out = run(xfp, "Main");
		assertEndsAtLicence(out, "Fails", "Main", "Start", "Exception", "End", "ExceptionReturn");
	}

	@Test
	public void parameterGivenWithP() throws Exception {
		String xfp = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<Project xmlns=\"" + NS + "\" name=\"Params\">\n"
				+ " <Flow name=\"Main\">\n"
				+ "  <Component parts=\"Start\" name=\"Start1\"/>\n"
				+ "  <Variables><Field name=\"Greeting\" type=\"String\" default=\"none\"/></Variables>\n"
				+ "  <Component parts=\"Mapper\" name=\"Mapper1\"/>\n"
				+ "  <Component parts=\"End\" name=\"End1\"/>\n"
				+ "  <Link name=\"L1\"><Input name=\"Start1\"/><Output name=\"Mapper1\"/></Link>\n"
				+ "  <Link name=\"L2\"><Input name=\"Mapper1\"/><Output name=\"End1\"/></Link>\n"
				+ " </Flow>\n"
				+ "</Project>\n";
		String out = run(xfp, "Main", "-p:Greeting=hello=world");
		// the parameter is read, but the Start that would take it is not registered without a licence
		assertFalse(out, out.contains("pitman PROJECT-FILENAME"));
		assertEndsAtLicence(out, "Params", "Main", "Start", "End");
	}
}
