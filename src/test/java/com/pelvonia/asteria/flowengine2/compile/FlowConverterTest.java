package com.pelvonia.asteria.flowengine2.compile;

import static org.junit.Assert.assertEquals;

import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.util.xml.DOMUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** The conversion of a project as the designer writes it to the form the engine compiles. */
public class FlowConverterTest {
	private static final String FE = "http://www.pelvonia.com/asteria/flowengine";

	/**
	 * Components by type become components by parts; an output's Stream gives the Output its stream
	 * type, properties and Fields; an output with a SyncDef takes the stream of the connector it
	 * names; a component's field list (AdditionalProp) becomes the property of its rows.
	 */
	@Test
	public void designerProjectToEngineForm() throws Exception {
		Logger.initialize("FlowConverterTest");
		String xfp = "<fe:Project xmlns:fe=\"" + FE + "\" xmlns:fb=\"http://www.pelvonia.com/asteria/flowbuilder\""
				+ " name=\"P\" version=\"1.0\" fb:version=\"1.0\"><fe:Flow name=\"Main\">"
				+ "<fe:Component name=\"Start1\" type=\"Start\" fb:x=\"0\"><fe:Output><fe:Stream format=\"CSV\">"
				+ "<fe:Property name=\"Encoding\">UTF-8</fe:Property><fe:FieldDef><fe:Field name=\"fruit\" type=\"String\"/></fe:FieldDef>"
				+ "</fe:Stream></fe:Output></fe:Component>"
				+ "<fe:Component name=\"Copy1\" type=\"Sleep\"><fe:Output name=\"side\"><fe:SyncDef component=\"Start1\"/></fe:Output>"
				+ "<fe:AdditionalProp name=\"Param\"><fe:Row Name=\"n\" Type=\"Integer\"/></fe:AdditionalProp></fe:Component>"
				+ "</fe:Flow></fe:Project>";
		Document doc = DOMUtil.newInstance().parse(new ByteArrayInputStream(xfp.getBytes(StandardCharsets.UTF_8)));
		Element root = FlowConverter.getInstance(doc).convert(doc).getDocumentElement();
		assertEquals("3.0", root.getAttribute("version"));
		Element start = (Element) root.getElementsByTagNameNS(FE, "Component").item(0);
		Element copy = (Element) root.getElementsByTagNameNS(FE, "Component").item(1);
		assertEquals("Start", start.getAttribute("parts"));
		for (Element output : new Element[] {DOMUtil.getChildNS(start, FE, "Output"), DOMUtil.getChildNS(copy, FE, "Output")}) {
			assertEquals("CSV", output.getAttribute("stream"));
			assertEquals("<fe:Property name=\"Encoding\">UTF-8</fe:Property><fe:Property name=\"Fields\"><fe:Field name=\"fruit\" type=\"String\" /></fe:Property>",
					DOMUtil.getAsString(output).replaceAll("(?s)^.*?<fe:Output[^>]*>|</fe:Output>$|\\s*xmlns:\\w+=\"[^\"]*\"", ""));
		}
		assertEquals("side", DOMUtil.getChildNS(copy, FE, "Output").getAttribute("name"));
		Element param = DOMUtil.getChildNS(copy, FE, "Property");
		assertEquals("Param", param.getAttribute("name"));
		assertEquals("Integer", DOMUtil.getChildNS(param, FE, "Row").getAttribute("Type"));
	}
}
