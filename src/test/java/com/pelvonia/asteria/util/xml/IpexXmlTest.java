/*
 * Checks the ipex DOM, XPath and XSLT reached through the util.xml classes. The DOM library is
 * switched to ipex once for the class, so every parse, including the parse helper, uses it; the
 * XSLT library is switched to ipex inside the tests that transform. Most cases read the ORDERS
 * document and compare results with fixed values or, for XPath, with the JDK's own evaluator on
 * its own DOM. Failures are expected as ProcessorException, and the global library settings are
 * put back after the class.
 */
package com.pelvonia.asteria.util.xml;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The ipex DOM, XPath and XSLT as the program reaches them through util.xml. */
public class IpexXmlTest {
	/**
	 * Holds the files written for the file-based parses; JUnit makes a new folder for each test
	 * and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Two orders with three items priced 10, 25 and 7 (sum 42, two above 8), a comment, an escaped
	 * ampersand and a prefixed element with non-ASCII text; the tests' numbers come from these
	 * values.
	 */
	static final String ORDERS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<orders xmlns:x=\"urn:x\"><!-- c --><order id=\"1\"><item price=\"10\">pen</item><item price=\"25\">ink &amp; nib</item></order>"
			+ "<order id=\"2\"><item price=\"7\">cap</item></order><x:note>日本</x:note></orders>";

	/**
	 * Set before any test, because DOMUtil.newInstance in parse and in the tests picks the library
	 * from this global setting.
	 */
	@BeforeClass
	public static void useIpex() {
		DOMUtil.setLibrary(DOMUtil.USE_IPEX);
	}

	/** The libraries are the program's global settings: later tests get the defaults back. */
	@AfterClass
	public static void useDefaults() {
		DOMUtil.setLibrary(DOMUtil.USE_XERCES);
		XSLTUtil.setLibrary(XSLTUtil.USE_XALAN);
	}

	/**
	 * Encodes as UTF-8 to match the encoding declared in ORDERS and the stylesheets.
	 */
	static Document parse(String xml) throws Exception {
		return DOMUtil.newInstance().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void parsesAFileAndSerializesItBack() throws Exception {
		// Written to disk so that parse(File) is covered, and with it getDeclaredEncoding from the
		// file's declaration.
		File f = tmp.newFile("orders.xml");
		Files.write(f.toPath(), ORDERS.getBytes(StandardCharsets.UTF_8));
		DOMUtil util = DOMUtil.newInstance();
		Document doc = util.parse(f);
		// Upper-cased so the check holds whether the parser reports the name in upper or lower
		// case.
		assertEquals("UTF-8", util.getDeclaredEncoding().toUpperCase());
		String out = DOMUtil.getAsString(doc);
		// The serializer must keep the comment and escape the ampersand again as &amp;.
		assertTrue(out.contains("<!-- c --><order id=\"1\"><item price=\"10\">pen</item><item price=\"25\">ink &amp; nib</item></order>"));
		Document again = parse(out);
		// Reparsing the serialized text and serializing again must give the same text, so the
		// round trip is stable.
		assertEquals(DOMUtil.getAsString(doc), DOMUtil.getAsString(again));
		// The first order's item at index 1 is its second item, the one with the escaped
		// ampersand.
		Element second = DOMUtil.getChild(DOMUtil.getChild(again.getDocumentElement(), "order"), "item", 1);
		assertEquals("ink & nib", DOMUtil.getChildText(second));
	}

	@Test
	public void evaluatesXPath() throws Exception {
		Document doc = parse(ORDERS);
		XPathUtil xp = XPathUtil.newInstance(XPathUtil.USE_IPEX);
		// Prices 10 and 25 pass the predicate, 7 does not, so two nodes.
		NodeList items = xp.selectNodes(doc, "//item[@price > 8]");
		assertEquals(2, items.getLength());
		assertEquals("cap", xp.evalString(doc, "/orders/order[@id='2']/item"));
		assertEquals(42.0, xp.evalNumber(doc, "sum(//item/@price)"), 0);
		// //item[1] takes the first item of each order, and its string value is the first in
		// document order, "pen"; translate turns e, n and p into upper case, giving PEN.
		assertEquals("PEN", xp.evalString(doc, "translate(//item[1], 'enp', 'ENP')"));
		assertEquals(3.0, xp.evalNumber(doc, "count(//item)"), 0);
		// last() applies within //order, so the second order with id 2 is selected.
		assertEquals("2", ((Element) xp.selectSingleNode(doc, "//order[last()]")).getAttribute("id"));
		assertTrue(xp.nodeTest(doc, "//item[contains(., 'nib')]"));
		assertFalse(xp.nodeTest(doc, "//item[starts-with(., 'z')]"));
	}

	@Test
	public void transformsWithXslt() throws Exception {
		// Items are sorted numerically by price and each gets p as twice its price: 7 gives 14 for
		// cap, 10 gives 20 for pen, 25 gives 50 for ink & nib; then the order ids 1 and 2 follow.
		String xsl = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
				+ "<xsl:param name=\"title\" select=\"'none'\"/>"
				+ "<xsl:template match=\"/\"><list title=\"{$title}\"><xsl:apply-templates select=\"//item\"><xsl:sort select=\"@price\" data-type=\"number\"/></xsl:apply-templates>"
				+ "<xsl:for-each select=\"//order\"><o><xsl:value-of select=\"@id\"/></o></xsl:for-each></list></xsl:template>"
				+ "<xsl:template match=\"item\"><xsl:variable name=\"p\" select=\"@price * 2\"/><i p=\"{$p}\"><xsl:value-of select=\".\"/></i></xsl:template>"
				+ "</xsl:stylesheet>";
		// Set before newInstance, because newInstance chooses the implementation by this setting,
		// which the instanceof check confirms.
		XSLTUtil.setLibrary(XSLTUtil.USE_IPEX);
		XSLTUtil x = XSLTUtil.newInstance(parse(xsl));
		assertTrue(x instanceof XSLTUtilIPEX);
		// Overrides the stylesheet's default title 'none', so the result carries title T.
		x.addParameter("title", "T");
		String expected = "<list title=\"T\"><i p=\"14\">cap</i><i p=\"20\">pen</i><i p=\"50\">ink &amp; nib</i><o>1</o><o>2</o></list>";
		// Serializing the document element leaves out any declaration, so the whole string can be
		// compared.
		assertEquals(expected, DOMUtil.getAsString(x.process(parse(ORDERS)).getDocumentElement()));
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		x.process(parse(ORDERS), os);
		// The stream form is only checked at its end, so whatever the processor writes before the
		// root element does not matter.
		assertTrue(os.toString("UTF-8").endsWith(expected));
	}

	/** Node sets from reverse axes over several context nodes hold each node once; long number literals are numbers. */
	@Test
	public void xpathAgreesWithTheJdk() throws Exception {
		// Mixes padded text, a number, a nested a inside b with mixed content and a comment, and a
		// negative value, so the expressions meet reverse axes, text nodes and signs.
		String xml = "<r><a n='1'>  one  two </a><a n='2'>3.5</a><b><a n='3'>x</a><c/>t<!--m--></b><a n='-4'>-4</a></r>";
		Document doc = parse(xml);
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		// A separate JDK parse, so each evaluator runs on its own DOM and neither depends on the
		// other's nodes.
		Document jdoc = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		XPath jdk = XPathFactory.newInstance().newXPath();
		XPathUtil xp = XPathUtil.newInstance(XPathUtil.USE_IPEX);
		// By XPath 1.0 these include round(-2.5) as -2, -5 mod 3 as -2, substring('12345', 1.5,
		// 2.6) as 234, and sum of n as 1 + 2 + 3 - 4 = 2; NaN and Infinity come from number('abc')
		// and -1 div 0.
		String[] exprs = { "count(//a/ancestor::*)", "count(//a/ancestor-or-self::*)", "count(//a/preceding::*)",
				"count(//a/preceding-sibling::*)", "count(//c/ancestor::* | //a/ancestor::*)", "name(//c/preceding-sibling::*[1])",
				"string(123456789012)", "2147483648 > 2147483647", "normalize-space(//a[1])", "substring('12345', 1.5, 2.6)",
				"round(-2.5)", "string(1 div 3)", "-1 div 0", "number('abc')", "-5 mod 3", "//a/@n = 3", "'7' = 7",
				"sum(//a/@n)", "count(//b/node())", "string(//b)", "translate('abcabc','ab','B')" };
		// The expression is the assertion message, so a failure names the expression that differs
		// from the JDK's string result.
		for (String e : exprs)
			assertEquals(e, jdk.evaluate(e, jdoc, XPathConstants.STRING), xp.evalString(doc, e));
	}

	/** A tab or line break after a name or an integer separates tokens like a space. */
	@Test
	public void xpathReadsLineBreaksAsSpace() throws Exception {
		XPathUtil xp = XPathUtil.newInstance(XPathUtil.USE_IPEX);
		// The tab and the line break must act as spaces; order 1 has two items.
		assertEquals(2.0, xp.evalNumber(parse(ORDERS), "count(//order[@id =\t1]/item\n)"), 0);
	}

	/** format-number rounds to the pattern's fraction digits and reads a negative subpattern after a suffix. */
	@Test
	public void xsltFormatNumberRoundsAndReadsNegativePattern() throws Exception {
		// 1.7 rounds to 2 with no fraction digits; -2 takes the subpattern after the semicolon, so
		// it prints as (2).
		String xsl = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:output method=\"text\"/>"
				+ "<xsl:template match=\"/\"><xsl:value-of select=\"format-number(1.7, '0')\"/>|<xsl:value-of select=\"format-number(-2, '0x;(0)')\"/>"
				+ "</xsl:template></xsl:stylesheet>";
		assertEquals("2|(2)", transform(xsl));
	}

	/** An unprefixed result element in a namespace gets its default namespace declaration. */
	@Test
	public void xsltDeclaresDefaultNamespaceOfResultElement() throws Exception {
		String xsl = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
				+ "<xsl:template match=\"/\"><xsl:element name=\"r\" namespace=\"urn:r\"/></xsl:template></xsl:stylesheet>";
		String out = transform(xsl);
		// Only the end is compared, so any declaration before the element does not matter; the
		// expected form writes a space before the closing slash.
		assertTrue(out, out.endsWith("<r xmlns=\"urn:r\" />"));
	}

	/** The text output method writes characters as they are. */
	@Test
	public void xsltTextOutputIsNotEscaped() throws Exception {
		String xsl = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:output method=\"text\"/>"
				+ "<xsl:template match=\"/\"><xsl:value-of select=\"//item[2]\"/></xsl:template></xsl:stylesheet>";
		// The second item's text comes out with a bare ampersand, not &amp;.
		assertEquals("ink & nib", transform(xsl));
	}

	/** A top-level variable that fails, here by a terminating message, fails the transform with its own error. */
	@Test
	public void xsltTopLevelVariableErrorEndsTheTransform() throws Exception {
		String xsl = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:output method=\"text\"/>"
				+ "<xsl:variable name=\"v\"><xsl:message terminate=\"yes\">stop</xsl:message></xsl:variable>"
				+ "<xsl:template match=\"/\"><xsl:value-of select=\"$v\"/></xsl:template></xsl:stylesheet>";
		try {
			transform(xsl);
			fail();
		} catch (ProcessorException e) {
			// Only the error code at the start of the message is checked, not its wording.
			assertTrue(e.getMessage(), e.getMessage().startsWith("XSE0084"));
		}
	}

	/** The ipex processor's output of the stylesheet over ORDERS. */
	private static String transform(String xsl) throws Exception {
		// Set on each call, because the class sets only the DOM library before the tests.
		XSLTUtil.setLibrary(XSLTUtil.USE_IPEX);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		XSLTUtil.newInstance(parse(xsl)).process(parse(ORDERS), os);
		return os.toString("UTF-8");
	}

	@Test
	public void malformedInputIsAProcessorException() throws Exception {
		XPathUtil xp = XPathUtil.newInstance(XPathUtil.USE_IPEX);
		Document doc = parse(ORDERS);
		// A number-valued expression yields no node list and a path with no match no node; both
		// come back as null, not as an exception.
		assertNull(xp.selectNodes(doc, "count(//item)"));
		assertNull(xp.selectSingleNode(doc, "//none"));
		// An unclosed element, an unfinished predicate, and a template with neither match nor
		// name.
		String[] bad = { "<a><b></a>", "//item[", "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:template/></xsl:stylesheet>" };
		for (int i = 0; i < bad.length; i++) {
			// The index picks the one call for each bad input; fail is reached only when that call
			// returns normally, while exceptions other than ProcessorException leave the test.
			try {
				if (i == 0) parse(bad[0]);
				if (i == 1) xp.isValidXPath(bad[1]);
				if (i == 2) new XSLTUtilIPEX(parse(bad[2]).getDocumentElement(), null);
				fail(bad[i]);
			} catch (ProcessorException expected) {
			}
		}
	}

	/** A Shift_JIS file is read through the iconv converters; comments and blank text go when asked. */
	@Test
	public void readsShiftJisAndDropsCommentsAndBlankText() throws Exception {
		File f = tmp.newFile("sjis.xml");
		// Encoded in Shift_JIS, including half-width katakana, with blank text and a comment
		// around the element.
		Files.write(f.toPath(), "<?xml version=\"1.0\" encoding=\"Shift_JIS\"?>\n<r>\n  <!-- c -->\n  <t>日本語ｶﾅ</t>\n</r>".getBytes("Shift_JIS"));
		DOMUtil util = DOMUtil.newInstance();
		// Both flags are set before parse, since they shape the tree the parse builds.
		util.setIgnoreComments(true);
		util.setIgnoreWhitespace(true);
		Document doc = util.parse(f);
		assertEquals("Shift_JIS", util.getDeclaredEncoding());
		// The comment and the whitespace-only text nodes are gone, and the characters survive
		// decoding.
		assertEquals("<r><t>日本語ｶﾅ</t></r>", DOMUtil.getAsString(doc.getDocumentElement()));
	}
}
