package com.pelvonia.asteria.flowlibrary2.component.recordsql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowlibrary2.component.control.RecordLoopComponent;
import com.pelvonia.asteria.flowlibrary2.component.format.FormatComponentsIT;
import com.pelvonia.asteria.flowlibrary2.component.format.RecordAggregateComponent;
import com.pelvonia.asteria.flowlibrary2.component.format.RecordFilterComponent;
import com.pelvonia.asteria.flowlibrary2.component.format.RecordTransposeComponent;
import com.pelvonia.asteria.testutil.FlowRunner;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Record components of part 007 (recordsql, aggregation, filter, transpose, loop) run in flows.
 */
public class RecordComponentsIT {
	private static final String PEOPLE = "Ada,math,3\nAlan,cs,5\nGrace,cs,2\nEmmy,math,4\n";
	private static final String PEOPLE_OUT = FlowRunner.output("CSV", "Name:String", "Dept:String", "N:Integer");

	@BeforeClass
	public static void startEngine() throws Exception {
		FlowRunner.start();
		FlowRunner.register("RecordSort", RecordSortComponent.class);
		FlowRunner.register("RecordGroup", RecordGroupComponent.class);
		FlowRunner.register("RecordJoin", RecordJoinComponent.class);
		FlowRunner.register("RecordSQL", RecordSqlComponent.class);
		FlowRunner.register("RecordFilter", RecordFilterComponent.class);
		FlowRunner.register("RecordAggregate", RecordAggregateComponent.class);
		FlowRunner.register("RecordTranspose", RecordTransposeComponent.class);
		FlowRunner.register("RecordLoop", RecordLoopComponent.class);
	}

	private static String run(String name, String input, String... components) throws Exception {
		Project p = FlowRunner.compile(name, FlowRunner.chain("Main", PEOPLE_OUT, components));
		return FlowRunner.text(FlowRunner.run(p, "Main", input, null));
	}

	private static Exception fail(String name, String input, String... components) throws Exception {
		Project p = FlowRunner.compile(name, FlowRunner.chain("Main", PEOPLE_OUT, components));
		return FlowRunner.failure(p, "Main", input, null);
	}

	private static String comp(String parts, String body) {
		return "<Component parts=\"" + parts + "\">" + body + "</Component>\n";
	}

	private static String prop(String name, String value) {
		return "<Property name=\"" + name + "\">" + value + "</Property>";
	}

	private static String row(String name, String def) {
		return "<Row Name=\"" + name + "\" Default=\"" + def + "\"/>";
	}

	/** The field values of a Record stream's XML, "," between fields and ";" after each record. */
	public static String records(String xml) {
		return xml.replaceAll("(?s)<\\?xml.*?\\?>|</?RecordSet[^>]*>|<Record>|\\s+<Field[^>]*>", "").replaceAll("</Field>(?=\\s*</Record>)", "")
				.replace("</Field>", ",").replaceAll("\\s*</Record>\\s*", ";").trim();
	}

	@Test
	public void recordSort() throws Exception {
		assertEquals("\"Alan\",\"cs\",\"5\"\n\"Emmy\",\"math\",\"4\"\n\"Ada\",\"math\",\"3\"\n\"Grace\",\"cs\",\"2\"\n",
				run("Sort", PEOPLE, comp("RecordSort", prop("SortKey", row("N", "desc")) + PEOPLE_OUT)));
	}

	@Test
	public void recordSortRejectsAnUnknownKey() throws Exception {
		// message 8: the sort key is no input field
		FormatComponentsIT.assertError(fail("SortBad", PEOPLE,
				comp("RecordSort", prop("SortKey", row("Age", "asc")) + PEOPLE_OUT)), "C1", "8");
	}

	@Test
	public void recordGroup() throws Exception {
		// without LoopProcess the first Dept group goes on
		assertEquals("\"Alan\",\"cs\",\"5\"\n\"Grace\",\"cs\",\"2\"\n",
				run("Group", PEOPLE, comp("RecordGroup", prop("SortKey", row("Dept", "asc") + row("Name", "asc"))
						+ prop("FieldName", "Dept") + prop("Order", "asc") + PEOPLE_OUT)));
	}

	@Test
	public void recordSql() throws Exception {
		assertEquals("\"cs\",\"7\"\n\"math\",\"7\"\n",
				run("Sql", PEOPLE, comp("RecordSQL", prop("SQL", "select field[2], sum(field[3]) from in[1] group by field[2] order by field[2]")
						+ FlowRunner.output("CSV", "Dept:String", "Total:Integer"))));
	}

	@Test
	public void recordSqlRejectsBadSql() throws Exception {
		Exception e = fail("SqlBad", PEOPLE, comp("RecordSQL", prop("SQL", "select nothing from nowhere")
				+ FlowRunner.output("CSV", "Dept:String")));
		assertEquals("C1", ((com.pelvonia.asteria.flowlibrary2.FlowException) e).getComponent().getName());
		// the in-memory database's own complaint
		assertTrue(e.getMessage(), e.getMessage().contains("NOWHERE"));
	}

	@Test
	public void recordJoin() throws Exception {
		String flow = " <Flow name=\"Main\">\n"
				+ "  <Component parts=\"Start\" name=\"Start1\">" + PEOPLE_OUT + "</Component>\n"
				+ "  <Component parts=\"RecordFilter\" name=\"Cs\">" + prop("Condition", "record.Dept = \"cs\"")
				+ PEOPLE_OUT + "</Component>\n"
				+ "  <Component parts=\"RecordJoin\" name=\"Join\">" + prop("JoinMode", "inner") + prop("JoinKey", row("Start1.N", "Cs.N"))
				+ "<Property name=\"OutputField\">" + row("A", "in[1].Name") + row("B", "in[2].Name") + row("C", "in[1].N") + "</Property>"
				+ FlowRunner.output("CSV", "Name:String", "Who:String", "N:Integer") + "</Component>\n"
				+ "  <Component parts=\"End\" name=\"End1\"/>\n"
				+ "  <Link name=\"L1\"><Input name=\"Start1\"/><Output name=\"Join\"/></Link>\n"
				+ "  <Link name=\"L2\"><Input name=\"Start1\"/><Output name=\"Cs\"/></Link>\n"
				+ "  <Link name=\"L3\"><Input name=\"Cs\"/><Output name=\"Join\"/></Link>\n"
				+ "  <Link name=\"L4\"><Input name=\"Join\"/><Output name=\"End1\"/></Link>\n"
				+ " </Flow>\n";
		Project p = FlowRunner.compile("Join", flow);
		assertEquals("\"Alan\",\"Alan\",\"5\"\n\"Grace\",\"Grace\",\"2\"\n", FlowRunner.text(FlowRunner.run(p, "Main", PEOPLE, null)));
	}

	@Test
	public void recordFilter() throws Exception {
		assertEquals("\"Alan\",\"cs\",\"5\"\n\"Emmy\",\"math\",\"4\"\n",
				run("Filter", PEOPLE, comp("RecordFilter", prop("Condition", "record.N &gt; 3") + PEOPLE_OUT)));
	}

	@Test
	public void recordAggregate() throws Exception {
		assertEquals("cs,7,2;math,7,2;", records(
				run("Aggregate", PEOPLE, comp("RecordAggregate", prop("Keys", row("Dept", "Dept"))
						+ "<Property name=\"AggregationItem\"><Row Name=\"Total\" Default=\"N\" Type=\"SUM\"/>"
						+ "<Row Name=\"Count\" Default=\"Name\" Type=\"COUNT\"/></Property>"
						+ FlowRunner.output("Record", "Dept:String", "Total:Integer", "Count:Integer")))));
	}

	@Test
	public void recordAggregateAveragesUnroundedAtANegativeScale() throws Exception {
		// scale -1 means no rounding: (5+2)/2 and (3+4)/2 stay 3.5
		assertEquals("cs,3.5;math,3.5;", records(
				run("AggregateAvg", PEOPLE, comp("RecordAggregate", prop("Keys", row("Dept", "Dept")) + prop("Scale", "-1")
						+ "<Property name=\"AggregationItem\"><Row Name=\"Avg\" Default=\"N\" Type=\"AVG\"/></Property>"
						+ FlowRunner.output("Record", "Dept:String", "Avg:Decimal")))));
	}

	@Test
	public void recordAggregateRejectsAnUnknownField() throws Exception {
		// message 3: the aggregated field is no input field
		FormatComponentsIT.assertError(fail("AggregateBad", PEOPLE, comp("RecordAggregate", prop("Keys", row("Dept", "Dept"))
				+ "<Property name=\"AggregationItem\"><Row Name=\"Total\" Default=\"Age\" Type=\"SUM\"/></Property>"
				+ FlowRunner.output("Record", "Dept:String", "Total:Integer"))), "C1", "3");
	}

	@Test
	public void recordTranspose() throws Exception {
		// each record becomes a column
		assertEquals("\"Ada\",\"Alan\"\n\"math\",\"cs\"\n\"3\",\"5\"\n",
				run("Transpose", "Ada,math,3\nAlan,cs,5\n", comp("RecordTranspose", FlowRunner.output("CSV", "A:String", "B:String"))));
	}

	@Test
	public void recordLoop() throws Exception {
		// one record per turn; the End gets the last
		assertEquals("\"Emmy\",\"math\",\"4\"\n", run("RLoop", PEOPLE, comp("RecordLoop", PEOPLE_OUT)));
	}
}
