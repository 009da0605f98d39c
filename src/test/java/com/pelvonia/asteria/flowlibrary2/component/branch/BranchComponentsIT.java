/*
 * Integration tests that compile small flows from XML text and run them on the shared engine, to
 * check which exit each branch component takes and how bad settings are rejected. flow() builds
 * the XML: Start1, then a chain of components linked in order, then one Mapper and End per exit.
 * project() compiles that XML, and run() feeds the record "Ada,7" through it and returns the
 * output text. Rejections are checked in one of two ways: compileErrors runs the project compiler
 * directly and collects each error's object and parameters, and FlowRunner.failure catches an
 * error that only shows at run time. startEngine must start the engine and register the component
 * names before any test compiles a flow.
 */
package com.pelvonia.asteria.flowlibrary2.component.branch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.compile.ErrorHandler;
import com.pelvonia.asteria.flowengine2.compile.ErrorInfo;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowengine2.flow.ProjectCompiler;
import com.pelvonia.asteria.flowlibrary2.component.format.FormatComponentsIT;
import com.pelvonia.asteria.flowlibrary2.component.format.RecordFilterComponent;
import com.pelvonia.asteria.testutil.FlowRunner;
import com.pelvonia.asteria.util.xml.DOMUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.Document;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Branch components of parts 007 and 018 run in flows. Each flow sends the branch's input through
 * a Mapper that multiplies N by the number of the exit taken (the default exit by 1), so the
 * result shows the exit. Switch itself runs in FlowRunIT.branchOnACondition.
 */
public class BranchComponentsIT {
	/**
	 * The same CSV record shape (Name string, N integer) serves as the Start output, each Mapper's
	 * output and the filter's output, so every step passes on one kind of record.
	 */
	private static final String IN_OUT = FlowRunner.output("CSV", "Name:String", "N:Integer");

	@BeforeClass
	public static void startEngine() throws Exception {
		FlowRunner.start();
		// Each name registered here is the parts value the tests' XML uses to pick that class.
		FlowRunner.register("SwitchRegexp", SwitchRegexpComponent.class);
		FlowRunner.register("Choice", ChoiceComponent.class);
		FlowRunner.register("BranchByStreamType", BranchByStreamTypeComponent.class);
		FlowRunner.register("BranchByComponentProperty", BranchByComponentPropertyComponent.class);
		FlowRunner.register("RecordFilter", RecordFilterComponent.class);
	}

	/**
	 * Copies Name and sets N to N multiplied by factor through a CALC mapping whose Formula is
	 * Input*Data. For example, factor 3 turns N 7 into 21.
	 */
	private static String times(String name, int factor) {
		return "  <Component parts=\"Mapper\" name=\"" + name + "\">\n"
				+ "   <Property name=\"Mappings\">\n"
				+ "    <m:Mapping name=\"Copy\"><m:Input name=\"Name\" type=\"field\"/><m:Output name=\"Name\" type=\"field\"/></m:Mapping>\n"
				+ "    <m:Mapping name=\"Calc\" method=\"CALC\">\n"
				+ "     <m:Property name=\"Calculation\">Multiply</m:Property>\n"
				+ "     <m:Property name=\"Data\">" + factor + "</m:Property>\n"
				+ "     <m:Property name=\"Formula\">Input*Data</m:Property>\n"
				+ "     <m:Input name=\"N\" type=\"field\"/><m:Output name=\"N\" type=\"field\"/>\n"
				+ "    </m:Mapping>\n"
				+ "   </Property>\n" + IN_OUT + "\n  </Component>\n";
	}

	/**
	 * Start (startOutput), the components before (each named P1, P2, ...; the last is the
	 * branch), then one Mapper and End per exit: exit i multiplies N by factor i.
	 */
	private static Project project(String name, String startOutput, String[] exits, int[] factors, String... chain) throws Exception {
		return FlowRunner.compile(name, flow(startOutput, exits, factors, chain));
	}

	private static String flow(String startOutput, String[] exits, int[] factors, String... chain) {
		// Start1 carries the given output definition and is the first link source.
		StringBuilder sb = new StringBuilder(" <Flow name=\"Main\">\n  <Component parts=\"Start\" name=\"Start1\">" + startOutput + "</Component>\n");
		StringBuilder links = new StringBuilder();
		String prev = "Start1";
		for (int i = 0; i < chain.length; i++) {
			String n = "P" + (i + 1);
			// The name is inserted after the first "<Component " of each piece. The pieces
			// therefore must start with that tag and carry no name of their own, and the i-th
			// piece becomes P(i+1).
			sb.append(chain[i].replaceFirst("<Component ", "<Component name=\"" + n + "\" "));
			// Links join each piece to the one before, giving Start1 -> P1 -> P2 ...; when the
			// loop ends, prev names the last piece, the branch.
			links.append("  <Link name=\"L" + n + "\"><Input name=\"" + prev + "\"/><Output name=\"" + n + "\"/></Link>\n");
			prev = n;
		}
		for (int i = 0; i < exits.length; i++) {
			// The exit "default" gets a link with no state attribute; any other exit name becomes
			// the link's state.
			String state = "default".equals(exits[i]) ? "" : " state=\"" + exits[i] + "\"";
			// factors must be at least as long as exits, or this index fails.
			sb.append(times("M" + i, factors[i])).append("  <Component parts=\"End\" name=\"E" + i + "\"/>\n");
			// LXi runs from the branch, for that exit's state, into Mapper Mi, and LEi runs from
			// Mi to End Ei.
			links.append("  <Link name=\"LX" + i + "\"><Input name=\"" + prev + "\"" + state + "/><Output name=\"M" + i + "\"/></Link>\n");
			links.append("  <Link name=\"LE" + i + "\"><Input name=\"M" + i + "\"/><Output name=\"E" + i + "\"/></Link>\n");
		}
		// All links follow all components in the Flow element.
		return sb.append(links).append(" </Flow>\n").toString();
	}

	/** The parameters of the compile errors a flow gets, as the program's compiler reports them. */
	private static String compileErrors(String name, String flows) throws Exception {
		// Builds the project XML text here instead of compiling through FlowRunner, so the
		// compiler's reports can be read directly.
		String xfp = FlowRunner.project(name, flows);
		Document doc = DOMUtil.newInstance().parse(new ByteArrayInputStream(xfp.getBytes(StandardCharsets.UTF_8)));
		// Gives the document a filename under the folder FlowRunner.start() returns, as the
		// compiler receives it.
		doc.getDocumentElement().setAttribute("filename", new File(FlowRunner.start(), name + ".xfp").getPath());
		StringBuilder errors = new StringBuilder();
		ProjectCompiler compiler = new ProjectCompiler();
		compiler.setErrorHandler(new ErrorHandler() {
			public void completeCompile(String project, String flow, boolean bOK) {
			}

			// Each error adds its object, a colon, then each parameter followed by ';' and a
			// newline, e.g. "P1:B;[a-;". Since more parameters may follow, the tests compare only
			// a prefix.
			public void onError(ErrorInfo error) {
				errors.append(error.getObject()).append(':');
				for (int i = 0; error.hasParam() && i < ErrorInfo.getMaxParamCount(); i++) {
					errors.append(error.getParam(i)).append(';');
				}
				errors.append('\n');
			}

			public void onWarning(ErrorInfo error, int level) {
			}
		});
		// The handler's text is read as soon as compile returns.
		compiler.compile(doc, FlowEngine.getSuperUser());
		return errors.toString();
	}

	/**
	 * Leaves out the name attribute so that flow() can insert one.
	 */
	private static String comp(String parts, String body) {
		return "<Component parts=\"" + parts + "\">" + body + "</Component>\n";
	}

	private static String prop(String name, String value) {
		return "<Property name=\"" + name + "\">" + value + "</Property>";
	}

	/**
	 * Runs flow Main on one CSV record with N = 7, so the expected output shows 7 times the exit's
	 * factor.
	 */
	private static String run(Project p) throws Exception {
		return FlowRunner.text(FlowRunner.run(p, "Main", "Ada,7\n", null));
	}

	@Test
	public void switchRegexp() throws Exception {
		// Each Row names an exit and the expression that leads to it.
		String branches = "<Property name=\"Branches\"><Row Name=\"Digits\" RegularExpression=\"[0-9]+\"/>"
				+ "<Row Name=\"Letters\" RegularExpression=\"[a-z]+\"/></Property>";
		// Exit i gets factor i + 1: default leaves 7, Digits gives 14, Letters gives 21.
		String[] exits = {"default", "Digits", "Letters"};
		int[] factors = {1, 2, 3};
		assertEquals("\"Ada\",\"14\"\n", run(project("RegexpD", IN_OUT, exits, factors,
				comp("SwitchRegexp", prop("TargetValue", "123") + branches))));
		assertEquals("\"Ada\",\"21\"\n", run(project("RegexpL", IN_OUT, exits, factors,
				comp("SwitchRegexp", prop("TargetValue", "abc") + branches))));
		// "a1" only partly matches each expression, and the expected 7 shows that it takes the
		// default exit.
		assertEquals("\"Ada\",\"7\"\n", run(project("RegexpN", IN_OUT, exits, factors,
				comp("SwitchRegexp", prop("TargetValue", "a1") + branches))));
	}

	@Test
	public void switchRegexpRejectsABadExpression() throws Exception {
		// The unclosed class "[a-" is rejected when the flow compiles. The error names P1, the
		// branch, with the row name and the expression as parameters.
		String errors = compileErrors("RegexpBad", flow(IN_OUT, new String[] {"default"}, new int[] {1},
				comp("SwitchRegexp", prop("TargetValue", "x") + "<Property name=\"Branches\"><Row Name=\"B\" RegularExpression=\"[a-\"/></Property>")));
		// message 2: syntax error, with the branch and its expression
		assertTrue(errors, errors.startsWith("P1:B;[a-;"));
	}

	@Test
	public void choice() throws Exception {
		// Choice exits are named by number, with factors matching the number.
		String[] exits = {"default", "2", "3"};
		int[] factors = {1, 2, 3};
		assertEquals("\"Ada\",\"21\"\n", run(project("Choice3", IN_OUT, exits, factors,
				comp("Choice", prop("BranchCount", "3") + prop("Index", "3")))));
		// Index 1 ends in the default exit (7), while Index 3 gave 21.
		assertEquals("\"Ada\",\"7\"\n", run(project("Choice1", IN_OUT, exits, factors,
				comp("Choice", prop("BranchCount", "3") + prop("Index", "1")))));
	}

	@Test
	public void choiceRejectsAnIndexBeyondTheBranches() throws Exception {
		// An Index of 5 with a BranchCount of 2 compiles but fails when run, with message 1 from
		// P1.
		Project p = project("ChoiceBad", IN_OUT, new String[] {"default"}, new int[] {1},
				comp("Choice", prop("BranchCount", "2") + prop("Index", "5")));
		// message 1: illegal index
		FormatComponentsIT.assertError(FlowRunner.failure(p, "Main", "Ada,7\n", null), "P1", "1");
	}

	@Test
	public void branchByStreamType() throws Exception {
		String[] exits = {"default", "branch"};
		int[] factors = {1, 2};
		// A CSV stream with CSV set goes to the "branch" exit (14). With only XML set, the same
		// stream falls to the default exit (7).
		assertEquals("\"Ada\",\"14\"\n", run(project("ByTypeCsv", IN_OUT, exits, factors,
				comp("BranchByStreamType", prop("CSV", "true")))));
		assertEquals("\"Ada\",\"7\"\n", run(project("ByTypeXml", IN_OUT, exits, factors,
				comp("BranchByStreamType", prop("XML", "true")))));
	}

	@Test
	public void branchByComponentProperty() throws Exception {
		String[] exits = {"default", "branch"};
		int[] factors = {1, 2};
		// the branch is taken when the RecordFilter before it turned no record away
		String filter = comp("RecordFilter", prop("Condition", "record.N &gt; 5") + IN_OUT);
		String branch = comp("BranchByComponentProperty", prop("PropertyName", "UnmatchCount") + prop("Pattern", "0"));
		// The filter becomes P1 and the branch P2.
		Project p = project("ByProp", IN_OUT, exits, factors, filter, branch);
		// Alan (3) is turned away, so UnmatchCount is 1, not 0, and Ada leaves by the default exit
		// with 7. In the next run both pass and the count is 0, so both take the branch: 14 and
		// 18.
		assertEquals("\"Ada\",\"7\"\n", FlowRunner.text(FlowRunner.run(p, "Main", "Ada,7\nAlan,3\n", null)));
		assertEquals("\"Ada\",\"14\"\n\"Alan\",\"18\"\n", FlowRunner.text(FlowRunner.run(p, "Main", "Ada,7\nAlan,9\n", null)));
	}

	@Test
	public void branchByComponentPropertyRejectsAnUnknownProperty() throws Exception {
		// The branch is P2 here, so the error names P2 and has the unknown property name as its
		// first parameter.
		String errors = compileErrors("ByPropBad", flow(IN_OUT, new String[] {"default"}, new int[] {1}, comp("RecordFilter", IN_OUT),
				comp("BranchByComponentProperty", prop("PropertyName", "NoSuchProperty") + prop("Pattern", "0"))));
		assertTrue(errors, errors.startsWith("P2:NoSuchProperty;"));
	}
}
