package com.pelvonia.asteria.flowlibrary2.component;

import static org.junit.Assert.assertEquals;

import com.pelvonia.asteria.flowengine2.execute.ExecuteResult;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.stream.Record;
import com.pelvonia.asteria.testutil.FlowRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper: the Component elements, record-input flows, result rows and component errors that
 * the component ITs share.
 */
public final class Components {
	private Components() {
	}

	/** Property elements from property names and values, alternating. */
	public static String props(String... nameValues) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < nameValues.length; i += 2) {
			sb.append("<Property name=\"").append(nameValues[i]).append("\">").append(nameValues[i + 1]).append("</Property>");
		}
		return sb.toString();
	}

	/** A Component element (ending a line): the properties (names and values, alternating), then the output. */
	public static String component(String parts, String output, String... props) {
		return "<Component parts=\"" + parts + "\">" + props(props) + output + "</Component>\n";
	}

	/** A Component element: properties (names and values, alternating), then an odd last element as it is (e.g. the Output). */
	public static String comp(String parts, String... props) {
		return "<Component parts=\"" + parts + "\">" + props(Arrays.copyOf(props, props.length - props.length % 2))
				+ (props.length % 2 == 1 ? props[props.length - 1] : "") + "</Component>";
	}

	/** A Fields property of Row elements from "Name:Type" pairs; a third part (e.g. "Name:Type:key") makes the row a key. */
	public static String rowFields(String... nameTypes) {
		StringBuilder sb = new StringBuilder("<Property name=\"Fields\">");
		for (String nt : nameTypes) {
			String[] p = nt.split(":");
			sb.append("<Row Name=\"").append(p[0]).append("\" Type=\"").append(p[1]).append("\"")
					.append(p.length > 2 ? " Key=\"true\"" : "").append("/>");
		}
		return sb.append("</Property>").toString();
	}

	/**
	 * A project of one flow Main: Start, then (given input fields "Name:Type,...") a Mapper that
	 * makes the CSV input a Record stream of those fields, then the component; no input without fields.
	 */
	public static Project recordFlow(String projectName, String startFields, String component) throws Exception {
		if (startFields == null) {
			return FlowRunner.compile(projectName, FlowRunner.chain("Main", "", component));
		}
		String[] fields = startFields.split(",");
		StringBuilder mapper = new StringBuilder("<Component parts=\"Mapper\"><Property name=\"Mappings\">");
		for (String f : fields) {
			String name = f.split(":")[0];
			mapper.append("<m:Mapping name=\"").append(name).append("\"><m:Input name=\"").append(name)
					.append("\" type=\"field\"/><m:Output name=\"").append(name).append("\" type=\"field\"/></m:Mapping>");
		}
		mapper.append("</Property>").append(FlowRunner.output("Record", fields)).append("</Component>");
		return FlowRunner.compile(projectName, FlowRunner.chain("Main", FlowRunner.output("CSV", fields),
				mapper.toString(), component));
	}

	/** The records of a result stream, each as its values joined with "|". */
	public static List<String> rows(ExecuteResult result) throws Exception {
		List<String> rows = new ArrayList<>();
		for (Record r = result.getStream().getRecord(); r != null; r = r.nextRecord()) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < r.getFieldCount(); i++) {
				sb.append(i > 0 ? "|" : "").append(r.getValue(i).strValue());
			}
			rows.add(sb.toString());
		}
		return rows;
	}

	/** A component error as its message code and state (the define files ship no message texts). */
	public static String error(Exception e) {
		FlowException f = (FlowException) e;
		return f.getErrorCode() + "/" + f.getState();
	}

	/** Asserts a component error's message code. */
	public static void assertCode(String code, Exception e) {
		assertEquals(e.toString(), code, ((FlowException) e).getErrorCode());
	}
}
