package com.pelvonia.asteria.util.xml;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The ipex DOM, XPath and XSLT as the program reaches them through util.xml. */
public class IpexXmlTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String ORDERS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<orders xmlns:x=\"urn:x\"><!-- c --><order id=\"1\"><item price=\"10\">pen</item><item price=\"25\">ink &amp; nib</item></order>"
			+ "<order id=\"2\"><item price=\"7\">cap</item></order><x:note>日本</x:note></orders>";

	@BeforeClass
	public static void useIpex() {
		DOMUtil.setLibrary(DOMUtil.USE_IPEX);
	}

	static Document parse(String xml) throws Exception {
		return DOMUtil.newInstance().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void parsesAFileAndSerializesItBack() throws Exception {
		File f = tmp.newFile("orders.xml");
		Files.write(f.toPath(), ORDERS.getBytes(StandardCharsets.UTF_8));
		DOMUtil util = DOMUtil.newInstance();
		Document doc = util.parse(f);
		assertEquals("UTF-8", util.getDeclaredEncoding().toUpperCase());
		String out = DOMUtil.getAsString(doc);
		System.out.println(out);
		Document again = parse(out);
		assertEquals(DOMUtil.getAsString(doc), DOMUtil.getAsString(again));
		Element second = DOMUtil.getChild(DOMUtil.getChild(again.getDocumentElement(), "order"), "item", 1);
		assertEquals("ink & nib", DOMUtil.getChildText(second));
	}

	@Test
	public void evaluatesXPath() throws Exception {
		Document doc = parse(ORDERS);
		XPathUtil xp = XPathUtil.newInstance(XPathUtil.USE_IPEX);
		NodeList items = xp.selectNodes(doc, "//item[@price > 8]");
		assertEquals(2, items.getLength());
		assertEquals("cap", xp.evalString(doc, "/orders/order[@id='2']/item"));
		assertEquals(42.0, xp.evalNumber(doc, "sum(//item/@price)"), 0);
		assertEquals("PEN", xp.evalString(doc, "translate(//item[1], 'enp', 'ENP')"));
		assertEquals(3.0, xp.evalNumber(doc, "count(//item)"), 0);
		assertEquals("2", ((Element) xp.selectSingleNode(doc, "//order[last()]")).getAttribute("id"));
		assertTrue(xp.nodeTest(doc, "//item[contains(., 'nib')]"));
		assertFalse(xp.nodeTest(doc, "//item[starts-with(., 'z')]"));
	}

	@Test
	public void transformsWithXslt() throws Exception {
		String xsl = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
				+ "<xsl:param name=\"title\" select=\"'none'\"/>"
				+ "<xsl:template match=\"/\"><list title=\"{$title}\"><xsl:apply-templates select=\"//item\"><xsl:sort select=\"@price\" data-type=\"number\"/></xsl:apply-templates>"
				+ "<xsl:for-each select=\"//order\"><o><xsl:value-of select=\"@id\"/></o></xsl:for-each></list></xsl:template>"
				+ "<xsl:template match=\"item\"><xsl:variable name=\"p\" select=\"@price * 2\"/><i p=\"{$p}\"><xsl:value-of select=\".\"/></i></xsl:template>"
				+ "</xsl:stylesheet>";
		XSLTUtil.setLibrary(XSLTUtil.USE_IPEX);
		XSLTUtil x = XSLTUtil.newInstance(parse(xsl));
		assertTrue(x instanceof XSLTUtilIPEX);
		x.addParameter("title", "T");
		Document out = x.process(parse(ORDERS));
		String s = DOMUtil.getAsString(out);
		System.out.println(s);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		x.process(parse(ORDERS), os);
		System.out.println(os.toString("UTF-8"));
	}
}
