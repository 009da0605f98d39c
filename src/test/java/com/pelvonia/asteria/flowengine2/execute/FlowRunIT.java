/*
 * Compiles small flows with FlowRunner and runs them in-process, comparing the CSV text each run
 * writes. The engine is started once for the class; compile and run depend on it. Flows are mostly
 * built with FlowRunner.chain, which links its components in order. Some tests register an extra
 * component class under a parts name before compiling a flow that uses it. Inputs go in as CSV
 * text and, where needed, as a VariableList of parameters.
 */
package com.pelvonia.asteria.flowengine2.execute;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowlibrary2.component.branch.SwitchComponent;
import com.pelvonia.asteria.flowlibrary2.component.control.RecordLoopComponent;
import com.pelvonia.asteria.flowlibrary2.component.control.SubFlowComponent;
import com.pelvonia.asteria.testutil.FlowRunner;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;
import com.pelvonia.iconv.ConverterUtil;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs flows in the engine below the component registration check (see {@link FlowRunner}).
 */
public class FlowRunIT {
	@BeforeClass
	public static void startEngine() throws Exception {
		// Started once for all tests; the converter and project manager checks below also rely on
		// this start.
		FlowRunner.start();
	}

	/** The engine's start registers the converters of the shipped encodingmap.xconf: MS932's maps U+2014, the JDK's does not. */
	@Test
	public void engineStartRegistersTheShippedConverters() {
		assertArrayEquals(new byte[] { (byte) 0x81, 0x5C }, ConverterUtil.ucs2mbs("\u2014", "MS932"));
	}

	/** A project registered again, as after a change, lists each of its flows once. */
	@Test
	public void projectRegisteredAgainListsItsFlowsOnce() throws Exception {
		// The same name and text are compiled twice, so the second compile replaces the first. The
		// flow name list must then hold Main exactly once.
		String flow = FlowRunner.chain("Main", "");
		FlowRunner.compile("Again", flow);
		Project project = FlowRunner.compile("Again", flow);
		assertArrayEquals(new String[] { "Main" }, FlowEngine.getProjectManager().getFlowNameList(project.getProjectId()));
	}

	@Test
	public void mapperWithStringAndMathFunctions() throws Exception {
		// Input rows give First, Last and N. CONCATENATE joins First and Last with a space, and
		// CALC multiplies N by Data. For example, "Ada,Lovelace,14" becomes "Ada Lovelace" and
		// 14*3=42.
		String flow = FlowRunner.chain("Main", FlowRunner.output("CSV", "First:String", "Last:String", "N:Integer"),
				"  <Component parts=\"Mapper\">\n"
						+ "   <Property name=\"Mappings\">\n"
						+ "    <m:Mapping name=\"Join\" method=\"CONCATENATE\">\n"
						+ "     <m:Property name=\"Separator\"> </m:Property>\n"
						+ "     <m:Input name=\"First\" type=\"field\"/><m:Input name=\"Last\" type=\"field\"/>\n"
						+ "     <m:Output name=\"Name\" type=\"field\"/>\n"
						+ "    </m:Mapping>\n"
						+ "    <m:Mapping name=\"Times\" method=\"CALC\">\n"
						+ "     <m:Property name=\"Calculation\">Multiply</m:Property>\n"
						+ "     <m:Property name=\"Data\">3</m:Property>\n"
						+ "     <m:Property name=\"Formula\">Input*Data</m:Property>\n"
						+ "     <m:Input name=\"N\" type=\"field\"/>\n"
						+ "     <m:Output name=\"Triple\" type=\"field\"/>\n"
						+ "    </m:Mapping>\n"
						+ "   </Property>\n"
						+ "   " + FlowRunner.output("CSV", "Name:String", "Triple:Integer") + "\n"
						+ "  </Component>\n");
		Project project = FlowRunner.compile("Calc", flow);
		// the CSV stream writes every field quoted
		assertEquals("\"Ada Lovelace\",\"42\"\n\"Alan Turing\",\"15\"\n",
				FlowRunner.text(FlowRunner.run(project, "Main", "Ada,Lovelace,14\nAlan,Turing,5\n", null)));
	}

	@Test
	public void parameterReachesTheFlow() throws Exception {
		// ArgumentSyncFlowVariables on Start makes the run's parameters set the flow variables of
		// the same name. The Mapper then joins the Greeting variable and the Who field with ", ".
		String flow = FlowRunner.chain("Main",
				"<Property name=\"ArgumentSyncFlowVariables\">true</Property>" + FlowRunner.output("CSV", "Who:String"),
				"  <Component parts=\"Mapper\">\n"
						+ "   <Property name=\"Mappings\">\n"
						+ "    <m:Mapping name=\"Join\" method=\"CONCATENATE\">\n"
						+ "     <m:Property name=\"Separator\">, </m:Property>\n"
						+ "     <m:Input name=\"Greeting\" type=\"flowVariable\"/><m:Input name=\"Who\" type=\"field\"/>\n"
						+ "     <m:Output name=\"Text\" type=\"field\"/>\n"
						+ "    </m:Mapping>\n"
						+ "   </Property>\n"
						+ "   " + FlowRunner.output("CSV", "Text:String") + "\n"
						+ "  </Component>\n");
		// Declares Greeting with the default "none", which the second run shows when no parameters
		// are given.
		Project project = FlowRunner.compile("Params",
				FlowRunner.withVariables(flow, "<Field name=\"Greeting\" type=\"String\" default=\"none\"/>"));
		VariableList params = new VariableList();
		// A value containing "=" arrives unchanged, as the first assertion checks.
		params.putValue("Greeting", new Value("hello=world"));
		assertEquals("\"hello=world, Ada\"\n", FlowRunner.text(FlowRunner.run(project, "Main", "Ada\n", params)));
		// without the parameter the variable keeps its default
		assertEquals("\"none, Ada\"\n", FlowRunner.text(FlowRunner.run(project, "Main", "Ada\n", null)));
	}

	/**
	 * A Mapper that copies First to Name and sets N to N calc data (N:Integer, Name:String on a
	 * CSV output); more goes between its Mappings and its Output.
	 */
	private static String mapperNameTimes(String calc, String data, String more) {
		// Both mappings share the one output; Calc writes back into N itself. For example, calc
		// Add with data 100 turns N=1 into 101.
		return "  <Component parts=\"Mapper\">\n"
				+ "   <Property name=\"Mappings\">\n"
				+ "    <m:Mapping name=\"Copy\"><m:Input name=\"First\" type=\"field\"/><m:Output name=\"Name\" type=\"field\"/></m:Mapping>\n"
				+ "    <m:Mapping name=\"Calc\" method=\"CALC\">\n"
				+ "     <m:Property name=\"Calculation\">" + calc + "</m:Property>\n"
				+ "     <m:Property name=\"Data\">" + data + "</m:Property>\n"
				+ "     <m:Property name=\"Formula\">Input*Data</m:Property>\n"
				+ "     <m:Input name=\"N\" type=\"field\"/>\n"
				+ "     <m:Output name=\"N\" type=\"field\"/>\n"
				+ "    </m:Mapping>\n"
				+ "   </Property>\n"
				+ more
				+ "   " + FlowRunner.output("CSV", "Name:String", "N:Integer") + "\n"
				+ "  </Component>\n";
	}

	@Test
	public void subFlowCall() throws Exception {
		// Registers SubFlowComponent under the parts name SubFlow, which Main uses below.
		FlowRunner.register("SubFlow", SubFlowComponent.class);
		String nameAndN = FlowRunner.output("CSV", "First:String", "N:Integer");
		// The project holds two flows: Main calls Add100 through its SubFlow component, and
		// Add100's Mapper adds 100. So "Ada,1" gives 101 and "Alan,2" gives 102.
		Project project = FlowRunner.compile("Subs",
				FlowRunner.chain("Main", nameAndN,
						"  <Component parts=\"SubFlow\"><Property name=\"AssociatedFlow\">Add100</Property></Component>\n")
						+ FlowRunner.chain("Add100", nameAndN, mapperNameTimes("Add", "100", "")));
		assertEquals("\"Ada\",\"101\"\n\"Alan\",\"102\"\n", FlowRunner.text(FlowRunner.run(project, "Main", "Ada,1\nAlan,2\n", null)));
	}

	@Test
	public void failingComponentHandledByExceptionFlow() throws Exception {
		String nameAndN = FlowRunner.output("CSV", "First:String", "N:Integer");
		// Main's Mapper divides N by 0 and names OnError as its Exception flow. OnError multiplies
		// by -1, so "Ada,7" ends as -7.
		Project project = FlowRunner.compile("Fails",
				FlowRunner.chain("Main", nameAndN,
						mapperNameTimes("Divide", "0", "   <Property name=\"Exception\">OnError</Property>\n"))
						+ FlowRunner.chain("OnError", nameAndN, mapperNameTimes("Multiply", "-1", "")));
		// the dividing Mapper fails (division by zero); its exception flow gets the Mapper's input stream
		assertEquals("\"Ada\",\"-7\"\n", FlowRunner.text(FlowRunner.run(project, "Main", "Ada,7\n", null)));
	}

	@Test
	public void branchOnACondition() throws Exception {
		FlowRunner.register("Switch", SwitchComponent.class);
		// Switch1 compares the Mode variable with each branch Name and gives the row that branch's
		// State. Links with state s1 and s2 lead to Mapper2 and Mapper3, and the link with no
		// state leads to End1. For example, Mode "Double" gives s1, and Mapper2 turns 7 into 14.
		String flow = " <Flow name=\"Main\">\n"
				+ "  <Component parts=\"Start\" name=\"Start1\">\n"
				+ "   <Property name=\"ArgumentSyncFlowVariables\">true</Property>\n"
				+ "   " + FlowRunner.output("CSV", "First:String", "N:Integer") + "\n"
				+ "  </Component>\n"
				+ "  <Variables><Field name=\"Mode\" type=\"String\" default=\"\"/></Variables>\n"
				+ "  <Component parts=\"Switch\" name=\"Switch1\">\n"
				+ "   <Property name=\"TargetValue\" macro=\"true\">$flow.Mode</Property>\n"
				// the rows as the designer writes them: each exit keyed by the State it gives the row
				+ "   <Property name=\"Branches\"><Row Name=\"Double\" State=\"s1\"/><Row Name=\"Triple\" State=\"s2\"/></Property>\n"
				+ "  </Component>\n"
				+ mapperNameTimes("Multiply", "2", "").replaceFirst("<Component ", "<Component name=\"Mapper2\" ")
				+ mapperNameTimes("Multiply", "3", "").replaceFirst("<Component ", "<Component name=\"Mapper3\" ")
				+ "  <Component parts=\"End\" name=\"End1\"/>\n"
				+ "  <Component parts=\"End\" name=\"End2\"/>\n"
				+ "  <Component parts=\"End\" name=\"End3\"/>\n"
				+ "  <Link name=\"L1\"><Input name=\"Start1\"/><Output name=\"Switch1\"/></Link>\n"
				+ "  <Link name=\"L2\"><Input name=\"Switch1\" state=\"s1\"/><Output name=\"Mapper2\"/></Link>\n"
				+ "  <Link name=\"L3\"><Input name=\"Switch1\" state=\"s2\"/><Output name=\"Mapper3\"/></Link>\n"
				+ "  <Link name=\"L4\"><Input name=\"Switch1\"/><Output name=\"End1\"/></Link>\n"
				+ "  <Link name=\"L5\"><Input name=\"Mapper2\"/><Output name=\"End2\"/></Link>\n"
				+ "  <Link name=\"L6\"><Input name=\"Mapper3\"/><Output name=\"End3\"/></Link>\n"
				+ " </Flow>\n";
		Project project = FlowRunner.compile("Branch", flow);
		assertEquals("\"Ada\",\"14\"\n", runWithMode(project, "Double"));
		assertEquals("\"Ada\",\"21\"\n", runWithMode(project, "Triple"));
		// no branch matches: the default exit passes the input on
		assertEquals("\"Ada\",\"7\"\n", runWithMode(project, "Other"));
	}

	/**
	 * Passes Mode as a parameter; Start's ArgumentSyncFlowVariables turns it into the flow
	 * variable the Switch reads.
	 */
	private static String runWithMode(Project project, String mode) throws Exception {
		VariableList params = new VariableList();
		params.putValue("Mode", new Value(mode));
		return FlowRunner.text(FlowRunner.run(project, "Main", "Ada,7\n", params));
	}

	@Test
	public void loopOverRecords() throws Exception {
		FlowRunner.register("RecordLoop", RecordLoopComponent.class);
		// The chain links Start, RecordLoop and the Mapper in that order. The Mapper appends each
		// First to the Acc variable and copies the joined text into Text.
		String flow = FlowRunner.chain("Main", FlowRunner.output("CSV", "First:String"),
				"  <Component parts=\"RecordLoop\"/>\n",
				"  <Component parts=\"Mapper\">\n"
						+ "   <Property name=\"Mappings\">\n"
						+ "    <m:Mapping name=\"Join\" method=\"CONCATENATE\">\n"
						+ "     <m:Property name=\"Separator\">+</m:Property>\n"
						+ "     <m:Property name=\"NoSeparatorWhenEmpty\">true</m:Property>\n"
						+ "     <m:Input name=\"Acc\" type=\"flowVariable\"/><m:Input name=\"First\" type=\"field\"/>\n"
						+ "     <m:Output name=\"Acc\" type=\"flowVariable\"/><m:Output name=\"Text\" type=\"field\"/>\n"
						+ "    </m:Mapping>\n"
						+ "   </Property>\n"
						+ "   " + FlowRunner.output("CSV", "Text:String") + "\n"
						+ "  </Component>\n");
		// Acc starts empty, and NoSeparatorWhenEmpty avoids a leading "+": "Ada", then "Ada+Alan",
		// then "Ada+Alan+Grace". The expected output holds a single row with the full text.
		Project project = FlowRunner.compile("Loop", FlowRunner.withVariables(flow, "<Field name=\"Acc\" type=\"String\" default=\"\"/>"));
		// the Mapper runs once per record; the flow variable carries the names across the turns
		assertEquals("\"Ada+Alan+Grace\"\n", FlowRunner.text(FlowRunner.run(project, "Main", "Ada\nAlan\nGrace\n", null)));
	}
}
