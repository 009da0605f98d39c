package com.pelvonia.asteria.flowengine2.execute;

import static org.junit.Assert.assertEquals;

import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowlibrary2.component.branch.SwitchComponent;
import com.pelvonia.asteria.flowlibrary2.component.control.RecordLoopComponent;
import com.pelvonia.asteria.flowlibrary2.component.control.SubFlowComponent;
import com.pelvonia.asteria.testutil.FlowRunner;
import com.pelvonia.asteria.value.Mapable;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs flows in the engine below the component registration check (see {@link FlowRunner}).
 */
public class FlowRunIT {
	private static final String NS = FlowRunner.NS;
	private static final String MNS = FlowRunner.MNS;

	@BeforeClass
	public static void startEngine() throws Exception {
		FlowRunner.start();
	}

	private static Project compile(String xfp) throws Exception {
		String name = xfp.replaceFirst("(?s).*?<Project [^>]*name=\"([^\"]*)\".*", "$1");
		return FlowRunner.compile(name, xfp.replaceFirst("(?s).*?<Project [^>]*>\n", "").replace("</Project>\n", ""));
	}

	private static ExecuteResult run(Project project, String flowName, String input, Mapable params) throws Exception {
		return FlowRunner.run(project, flowName, input, params);
	}

	private static String csv(String... fields) {
		return FlowRunner.fields(fields);
	}

	@Test
	public void mapperWithStringAndMathFunctions() throws Exception {
		String xfp = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<Project xmlns=\"" + NS + "\" xmlns:m=\"" + MNS + "\" name=\"Calc\">\n"
				+ " <Flow name=\"Main\">\n"
				+ "  <Component parts=\"Start\" name=\"Start1\">\n"
				+ "   <Output stream=\"CSV\">" + csv("First:String", "Last:String", "N:Integer") + "</Output>\n"
				+ "  </Component>\n"
				+ "  <Component parts=\"Mapper\" name=\"Mapper1\">\n"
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
				+ "   <Output stream=\"CSV\">" + csv("Name:String", "Triple:Integer") + "</Output>\n"
				+ "  </Component>\n"
				+ "  <Component parts=\"End\" name=\"End1\"/>\n"
				+ "  <Link name=\"L1\"><Input name=\"Start1\"/><Output name=\"Mapper1\"/></Link>\n"
				+ "  <Link name=\"L2\"><Input name=\"Mapper1\"/><Output name=\"End1\"/></Link>\n"
				+ " </Flow>\n"
				+ "</Project>\n";
		ExecuteResult result = run(compile(xfp), "Main", "Ada,Lovelace,14\nAlan,Turing,5\n", null);
		// the CSV stream writes every field quoted
		assertEquals("\"Ada Lovelace\",\"42\"\n\"Alan Turing\",\"15\"\n", result.getStream().strValue().replace("\r\n", "\n"));
	}

	@Test
	public void parameterReachesTheFlow() throws Exception {
		String xfp = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<Project xmlns=\"" + NS + "\" xmlns:m=\"" + MNS + "\" name=\"Params\">\n"
				+ " <Flow name=\"Main\">\n"
				+ "  <Component parts=\"Start\" name=\"Start1\">\n"
				+ "   <Property name=\"ArgumentSyncFlowVariables\">true</Property>\n"
				+ "   <Output stream=\"CSV\">" + csv("Who:String") + "</Output>\n"
				+ "  </Component>\n"
				+ "  <Variables><Field name=\"Greeting\" type=\"String\" default=\"none\"/></Variables>\n"
				+ "  <Component parts=\"Mapper\" name=\"Mapper1\">\n"
				+ "   <Property name=\"Mappings\">\n"
				+ "    <m:Mapping name=\"Join\" method=\"CONCATENATE\">\n"
				+ "     <m:Property name=\"Separator\">, </m:Property>\n"
				+ "     <m:Input name=\"Greeting\" type=\"flowVariable\"/><m:Input name=\"Who\" type=\"field\"/>\n"
				+ "     <m:Output name=\"Text\" type=\"field\"/>\n"
				+ "    </m:Mapping>\n"
				+ "   </Property>\n"
				+ "   <Output stream=\"CSV\">" + csv("Text:String") + "</Output>\n"
				+ "  </Component>\n"
				+ "  <Component parts=\"End\" name=\"End1\"/>\n"
				+ "  <Link name=\"L1\"><Input name=\"Start1\"/><Output name=\"Mapper1\"/></Link>\n"
				+ "  <Link name=\"L2\"><Input name=\"Mapper1\"/><Output name=\"End1\"/></Link>\n"
				+ " </Flow>\n"
				+ "</Project>\n";
		Project project = compile(xfp);
		VariableList params = new VariableList();
		params.putValue("Greeting", new Value("hello=world"));
		assertEquals("\"hello=world, Ada\"\n", run(project, "Main", "Ada\n", params).getStream().strValue().replace("\r\n", "\n"));
		// without the parameter the variable keeps its default
		assertEquals("\"none, Ada\"\n", run(project, "Main", "Ada\n", null).getStream().strValue().replace("\r\n", "\n"));
	}

	private static String mapperNameTimes(String name, String calc, String data) {
		return "  <Component parts=\"Mapper\" name=\"" + name + "\">\n"
				+ "   <Property name=\"Mappings\">\n"
				+ "    <m:Mapping name=\"Copy\"><m:Input name=\"First\" type=\"field\"/><m:Output name=\"Name\" type=\"field\"/></m:Mapping>\n"
				+ "    <m:Mapping name=\"Calc\" method=\"CALC\">\n"
				+ "     <m:Property name=\"Calculation\">" + calc + "</m:Property>\n"
				+ "     <m:Property name=\"Data\">" + data + "</m:Property>\n"
				+ "     <m:Property name=\"Formula\">Input*Data</m:Property>\n"
				+ "     <m:Input name=\"N\" type=\"field\"/>\n"
				+ "     <m:Output name=\"N\" type=\"field\"/>\n"
				+ "    </m:Mapping>\n"
				+ "   </Property>\n";
	}

	@Test
	public void subFlowCall() throws Exception {
		FlowRunner.register("SubFlow", SubFlowComponent.class);
		String xfp = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<Project xmlns=\"" + NS + "\" xmlns:m=\"" + MNS + "\" name=\"Subs\">\n"
				+ " <Flow name=\"Main\">\n"
				+ "  <Component parts=\"Start\" name=\"Start1\">\n"
				+ "   <Output stream=\"CSV\">" + csv("First:String", "N:Integer") + "</Output>\n"
				+ "  </Component>\n"
				+ "  <Component parts=\"SubFlow\" name=\"SubFlow1\"><Property name=\"AssociatedFlow\">Add100</Property></Component>\n"
				+ "  <Component parts=\"End\" name=\"End1\"/>\n"
				+ "  <Link name=\"L1\"><Input name=\"Start1\"/><Output name=\"SubFlow1\"/></Link>\n"
				+ "  <Link name=\"L2\"><Input name=\"SubFlow1\"/><Output name=\"End1\"/></Link>\n"
				+ " </Flow>\n"
				+ " <Flow name=\"Add100\">\n"
				+ "  <Component parts=\"Start\" name=\"Start1\">\n"
				+ "   <Output stream=\"CSV\">" + csv("First:String", "N:Integer") + "</Output>\n"
				+ "  </Component>\n"
				+ mapperNameTimes("Mapper1", "Add", "100")
				+ "   <Output stream=\"CSV\">" + csv("Name:String", "N:Integer") + "</Output>\n"
				+ "  </Component>\n"
				+ "  <Component parts=\"End\" name=\"End1\"/>\n"
				+ "  <Link name=\"L1\"><Input name=\"Start1\"/><Output name=\"Mapper1\"/></Link>\n"
				+ "  <Link name=\"L2\"><Input name=\"Mapper1\"/><Output name=\"End1\"/></Link>\n"
				+ " </Flow>\n"
				+ "</Project>\n";
		ExecuteResult result = run(compile(xfp), "Main", "Ada,1\nAlan,2\n", null);
		assertEquals("\"Ada\",\"101\"\n\"Alan\",\"102\"\n", result.getStream().strValue().replace("\r\n", "\n"));
	}

	@Test
	public void failingComponentHandledByExceptionFlow() throws Exception {
		String xfp = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<Project xmlns=\"" + NS + "\" xmlns:m=\"" + MNS + "\" name=\"Fails\">\n"
				+ " <Flow name=\"Main\">\n"
				+ "  <Component parts=\"Start\" name=\"Start1\">\n"
				+ "   <Output stream=\"CSV\">" + csv("First:String", "N:Integer") + "</Output>\n"
				+ "  </Component>\n"
				+ mapperNameTimes("Divide1", "Divide", "0")
				+ "   <Property name=\"Exception\">OnError</Property>\n"
				+ "   <Output stream=\"CSV\">" + csv("Name:String", "N:Integer") + "</Output>\n"
				+ "  </Component>\n"
				+ "  <Component parts=\"End\" name=\"End1\"/>\n"
				+ "  <Link name=\"L1\"><Input name=\"Start1\"/><Output name=\"Divide1\"/></Link>\n"
				+ "  <Link name=\"L2\"><Input name=\"Divide1\"/><Output name=\"End1\"/></Link>\n"
				+ " </Flow>\n"
				+ " <Flow name=\"OnError\">\n"
				+ "  <Component parts=\"Start\" name=\"Start1\">\n"
				+ "   <Output stream=\"CSV\">" + csv("First:String", "N:Integer") + "</Output>\n"
				+ "  </Component>\n"
				+ mapperNameTimes("Mapper1", "Multiply", "-1")
				+ "   <Output stream=\"CSV\">" + csv("Name:String", "N:Integer") + "</Output>\n"
				+ "  </Component>\n"
				+ "  <Component parts=\"End\" name=\"End1\"/>\n"
				+ "  <Link name=\"L1\"><Input name=\"Start1\"/><Output name=\"Mapper1\"/></Link>\n"
				+ "  <Link name=\"L2\"><Input name=\"Mapper1\"/><Output name=\"End1\"/></Link>\n"
				+ " </Flow>\n"
				+ "</Project>\n";
		// Divide1 fails (division by zero); its exception flow gets Divide1's input stream
		ExecuteResult result = run(compile(xfp), "Main", "Ada,7\n", null);
		assertEquals("\"Ada\",\"-7\"\n", result.getStream().strValue().replace("\r\n", "\n"));
	}

	@Test
	public void branchOnACondition() throws Exception {
		FlowRunner.register("Switch", SwitchComponent.class);
		String xfp = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<Project xmlns=\"" + NS + "\" xmlns:m=\"" + MNS + "\" name=\"Branch\">\n"
				+ " <Flow name=\"Main\">\n"
				+ "  <Component parts=\"Start\" name=\"Start1\">\n"
				+ "   <Property name=\"ArgumentSyncFlowVariables\">true</Property>\n"
				+ "   <Output stream=\"CSV\">" + csv("First:String", "N:Integer") + "</Output>\n"
				+ "  </Component>\n"
				+ "  <Variables><Field name=\"Mode\" type=\"String\" default=\"\"/></Variables>\n"
				+ "  <Component parts=\"Switch\" name=\"Switch1\">\n"
				+ "   <Property name=\"TargetValue\" macro=\"true\">$flow.Mode</Property>\n"
				+ "   <Property name=\"Branches\"><Row Name=\"Double\"/><Row Name=\"Triple\"/></Property>\n"
				+ "  </Component>\n"
				+ mapperNameTimes("Mapper2", "Multiply", "2")
				+ "   <Output stream=\"CSV\">" + csv("Name:String", "N:Integer") + "</Output>\n"
				+ "  </Component>\n"
				+ mapperNameTimes("Mapper3", "Multiply", "3")
				+ "   <Output stream=\"CSV\">" + csv("Name:String", "N:Integer") + "</Output>\n"
				+ "  </Component>\n"
				+ "  <Component parts=\"End\" name=\"End1\"/>\n"
				+ "  <Component parts=\"End\" name=\"End2\"/>\n"
				+ "  <Component parts=\"End\" name=\"End3\"/>\n"
				+ "  <Link name=\"L1\"><Input name=\"Start1\"/><Output name=\"Switch1\"/></Link>\n"
				+ "  <Link name=\"L2\"><Input name=\"Switch1\" state=\"Double\"/><Output name=\"Mapper2\"/></Link>\n"
				+ "  <Link name=\"L3\"><Input name=\"Switch1\" state=\"Triple\"/><Output name=\"Mapper3\"/></Link>\n"
				+ "  <Link name=\"L4\"><Input name=\"Switch1\"/><Output name=\"End1\"/></Link>\n"
				+ "  <Link name=\"L5\"><Input name=\"Mapper2\"/><Output name=\"End2\"/></Link>\n"
				+ "  <Link name=\"L6\"><Input name=\"Mapper3\"/><Output name=\"End3\"/></Link>\n"
				+ " </Flow>\n"
				+ "</Project>\n";
		Project project = compile(xfp);
		assertEquals("\"Ada\",\"14\"\n", runWithMode(project, "Double"));
		assertEquals("\"Ada\",\"21\"\n", runWithMode(project, "Triple"));
		// no branch matches: the default exit passes the input on
		assertEquals("\"Ada\",\"7\"\n", runWithMode(project, "Other"));
	}

	private static String runWithMode(Project project, String mode) throws Exception {
		VariableList params = new VariableList();
		params.putValue("Mode", new Value(mode));
		return run(project, "Main", "Ada,7\n", params).getStream().strValue().replace("\r\n", "\n");
	}

	@Test
	public void loopOverRecords() throws Exception {
		FlowRunner.register("RecordLoop", RecordLoopComponent.class);
		String xfp = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<Project xmlns=\"" + NS + "\" xmlns:m=\"" + MNS + "\" name=\"Loop\">\n"
				+ " <Flow name=\"Main\">\n"
				+ "  <Component parts=\"Start\" name=\"Start1\">\n"
				+ "   <Output stream=\"CSV\">" + csv("First:String") + "</Output>\n"
				+ "  </Component>\n"
				+ "  <Variables><Field name=\"Acc\" type=\"String\" default=\"\"/></Variables>\n"
				+ "  <Component parts=\"RecordLoop\" name=\"RecordLoop1\"/>\n"
				+ "  <Component parts=\"Mapper\" name=\"Mapper1\">\n"
				+ "   <Property name=\"Mappings\">\n"
				+ "    <m:Mapping name=\"Join\" method=\"CONCATENATE\">\n"
				+ "     <m:Property name=\"Separator\">+</m:Property>\n"
				+ "     <m:Property name=\"NoSeparatorWhenEmpty\">true</m:Property>\n"
				+ "     <m:Input name=\"Acc\" type=\"flowVariable\"/><m:Input name=\"First\" type=\"field\"/>\n"
				+ "     <m:Output name=\"Acc\" type=\"flowVariable\"/><m:Output name=\"Text\" type=\"field\"/>\n"
				+ "    </m:Mapping>\n"
				+ "   </Property>\n"
				+ "   <Output stream=\"CSV\">" + csv("Text:String") + "</Output>\n"
				+ "  </Component>\n"
				+ "  <Component parts=\"End\" name=\"End1\"/>\n"
				+ "  <Link name=\"L1\"><Input name=\"Start1\"/><Output name=\"RecordLoop1\"/></Link>\n"
				+ "  <Link name=\"L2\"><Input name=\"RecordLoop1\"/><Output name=\"Mapper1\"/></Link>\n"
				+ "  <Link name=\"L3\"><Input name=\"Mapper1\"/><Output name=\"End1\"/></Link>\n"
				+ " </Flow>\n"
				+ "</Project>\n";
		// the Mapper runs once per record; the flow variable carries the names across the turns
		ExecuteResult result = run(compile(xfp), "Main", "Ada\nAlan\nGrace\n", null);
		assertEquals("\"Ada+Alan+Grace\"\n", result.getStream().strValue().replace("\r\n", "\n"));
	}
}
