/*
 * Runs the format components in one-flow projects compiled by FlowRunner. A Start produces a
 * stream of the chosen type, and the components under test are chained after it. The parts are
 * registered once for the class. Most tests feed a text through FlowRunner.run and compare the
 * output text, a stream variable, or the error code of the failing run. Byte input goes through
 * executeBytes, which fills a FlowWorkInfo and runs a FlowWorker directly. Files that some
 * components read, a stylesheet and a CSV, are written into the engine's folder held in home.
 */
package com.pelvonia.asteria.flowlibrary2.component;

import static com.pelvonia.asteria.flowlibrary2.component.Components.assertCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.pelvonia.asteria.flowengine2.execute.ExecuteResult;
import com.pelvonia.asteria.flowengine2.flow.Flow;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowengine2.framework.FlowWorkInfo;
import com.pelvonia.asteria.flowengine2.framework.FlowWorker;
import com.pelvonia.asteria.flowlibrary2.component.format.ConverterComponent;
import com.pelvonia.asteria.flowlibrary2.component.format.DecryptAesComponent;
import com.pelvonia.asteria.flowlibrary2.component.format.DecryptComponent;
import com.pelvonia.asteria.flowlibrary2.component.format.EncryptAesComponent;
import com.pelvonia.asteria.flowlibrary2.component.format.EncryptComponent;
import com.pelvonia.asteria.flowlibrary2.component.format.ExifGetComponent;
import com.pelvonia.asteria.flowlibrary2.component.format.HtmlParseComponent;
import com.pelvonia.asteria.flowlibrary2.component.format.ImageConverterComponent;
import com.pelvonia.asteria.flowlibrary2.component.format.JSONDecodeComponent;
import com.pelvonia.asteria.flowlibrary2.component.format.JSONEncodeComponent;
import com.pelvonia.asteria.flowlibrary2.component.format.JsonDeleteComponent;
import com.pelvonia.asteria.flowlibrary2.component.format.JsonInsertComponent;
import com.pelvonia.asteria.flowlibrary2.component.format.JsonMergeComponent;
import com.pelvonia.asteria.flowlibrary2.component.format.JsonPathStreamComponent;
import com.pelvonia.asteria.flowlibrary2.component.format.JsonPathStringComponent;
import com.pelvonia.asteria.flowlibrary2.component.format.JsonUpdateComponent;
import com.pelvonia.asteria.flowlibrary2.component.format.MIMEDecoderComponent;
import com.pelvonia.asteria.flowlibrary2.component.format.MIMEEncoderComponent;
import com.pelvonia.asteria.flowlibrary2.component.format.XMLMergeComponent;
import com.pelvonia.asteria.flowlibrary2.component.format.XMLUpdateComponent;
import com.pelvonia.asteria.flowlibrary2.component.format.XPathNodesetComponent;
import com.pelvonia.asteria.flowlibrary2.component.format.XPathStringComponent;
import com.pelvonia.asteria.flowlibrary2.component.format.XSLTComponent;
import com.pelvonia.asteria.flowlibrary2.component.storage.CSVGetComponent;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.testutil.FlowRunner;
import com.pelvonia.asteria.util.Encrypt;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Format components (parts 012, 013, 015) in flows run by the engine.
 */
public class FormatComponentsIT {
	/**
	 * Static and never reset, so each compiled project gets its own name: Format1, Format2 and so
	 * on.
	 */
	private static int count;
	/**
	 * The folder returned by FlowRunner.start. xslt and csvGet write their input files here.
	 */
	private static File home;

	@BeforeClass
	public static void startEngine() throws Exception {
		home = FlowRunner.start();
		FlowRunner.register("Encrypt", EncryptComponent.class);
		FlowRunner.register("Decrypt", DecryptComponent.class);
		FlowRunner.register("EncryptAES", EncryptAesComponent.class);
		FlowRunner.register("DecryptAES", DecryptAesComponent.class);
		FlowRunner.register("JSONEncode", JSONEncodeComponent.class);
		FlowRunner.register("JSONDecode", JSONDecodeComponent.class);
		FlowRunner.register("XPathString", XPathStringComponent.class);
		FlowRunner.register("XPathNodeset", XPathNodesetComponent.class);
		FlowRunner.register("XSLT", XSLTComponent.class);
		FlowRunner.register("XMLUpdate", XMLUpdateComponent.class);
		FlowRunner.register("XMLMerge", XMLMergeComponent.class);
		FlowRunner.register("Converter", ConverterComponent.class);
		FlowRunner.register("HtmlParse", HtmlParseComponent.class);
		FlowRunner.register("CSV(Get)", CSVGetComponent.class);
		FlowRunner.register("MIMEEncode", MIMEEncoderComponent.class);
		FlowRunner.register("MIMEDecode", MIMEDecoderComponent.class);
		FlowRunner.register("ImageConverter", ImageConverterComponent.class);
		FlowRunner.register("ExifGet", ExifGetComponent.class);
		FlowRunner.register("JsonPathStream", JsonPathStreamComponent.class);
		FlowRunner.register("JsonPathString", JsonPathStringComponent.class);
		FlowRunner.register("JsonInsert", JsonInsertComponent.class);
		FlowRunner.register("JsonUpdate", JsonUpdateComponent.class);
		FlowRunner.register("JsonDelete", JsonDeleteComponent.class);
		FlowRunner.register("JsonMerge", JsonMergeComponent.class);
	}

	/** Compiles Start -> components -> End as its own project. */
	private static Project flow(String startOutput, String... components) throws Exception {
		// startOutput is the Start's Output element and sets the stream type the first component
		// receives.
		return FlowRunner.compile("Format" + (++count), FlowRunner.chain("Main", startOutput, components));
	}

	/**
	 * Passes no parameters and returns the final stream as text.
	 */
	private static String run(Project p, String input) throws Exception {
		return FlowRunner.text(FlowRunner.run(p, "Main", input, null));
	}

	/**
	 * props is already rendered Property XML. The XPathString and JsonPathString tests pass an
	 * empty output and read stream variables instead of the text.
	 */
	private static String comp(String parts, String props, String output) {
		return "<Component parts=\"" + parts + "\">" + props + output + "</Component>";
	}

	private static String prop(String name, String value) {
		return "<Property name=\"" + name + "\">" + value + "</Property>";
	}

	/** An XML stream's text without its declaration line. */
	private static String body(String xml) {
		// Removes the declaration only when it opens the text and a line feed follows it, then
		// trims. For example, "<?xml version=\"1.0\"?>\n<a/>" gives "<a/>". A declaration with no
		// line feed after it stays in the text.
		return xml.replaceFirst("^<\\?xml[^>]*>\n", "").trim();
	}

	private static String password(String plain) throws Exception {
		// The Password property holds the key as Encrypt.encryptText turns it out, not as plain
		// text.
		return prop("Password", Encrypt.encryptText(plain, "Encrypt"));
	}

	/** Start (text) -> encrypt with key (its output a stream of encryptedStream) -> decrypt with decryptKey (text) -> End. */
	private static Project cipherRoundTrip(String encrypt, String encryptedStream, String key, String decrypt, String decryptKey)
			throws Exception {
		// The encrypt step's output type is chosen by the caller. The wrong-key cases use Binary.
		return flow(FlowRunner.output("Text"),
				comp(encrypt, password(key), FlowRunner.output(encryptedStream)),
				comp(decrypt, password(decryptKey), FlowRunner.output("Text")));
	}

	@Test
	public void encryptThenDecrypt() throws Exception {
		Project p = cipherRoundTrip("Encrypt", "Text", "s3cret", "Decrypt", "s3cret");
		assertEquals("Hello, world", run(p, "Hello, world"));
		Project enc = flow(FlowRunner.output("Text"), comp("Encrypt", password("s3cret"), FlowRunner.output("Text")));
		// Encryption alone must change the text.
		assertNotEquals("plain", run(enc, "plain"));
		// The original encryption must not come back with a different decryption key.
		assertWrongKeyFails(cipherRoundTrip("Encrypt", "Binary", "s3cret", "Decrypt", "other"), "plain");
	}

	@Test
	public void aesEncryptThenDecrypt() throws Exception {
		Project p = cipherRoundTrip("EncryptAES", "Binary", "k3y", "DecryptAES", "k3y");
		assertEquals("attack at dawn", run(p, "attack at dawn"));
		assertWrongKeyFails(cipherRoundTrip("EncryptAES", "Binary", "k3y", "DecryptAES", "other"), "attack at dawn");
	}

	/**
	 * A wrong key fails on the padding of the last block; where the random IV gives a valid padding,
	 * it yields other bytes, which the inner layer of Encrypt's two refuses as no valid header.
	 */
	private static void assertWrongKeyFails(Project wrong, String plain) throws Exception {
		// Uses execute so that a failing flow yields its ExecuteResult instead of an exception.
		// The two outcomes the helper's comment describes are then told apart by the exception
		// count.
		ExecuteResult result = FlowRunner.execute(wrong, "Main", plain, null).getExecuteResult();
		if (result.getExceptionCount() == 0) {
			assertNotEquals(plain, FlowRunner.text(result));
		} else {
			String message = result.getException(0).getMessage();
			assertTrue(message, message.contains("padded") || message.contains("EncryptInformation version"));
		}
	}

	@Test
	public void jsonEncodeRecords() throws Exception {
		// The CSV Start gives two typed fields. The Integer field comes out as a JSON number and
		// the String field as a quoted string, each record an object in the "record" array. Indent
		// false keeps the output compact.
		Project p = flow(FlowRunner.output("CSV", "Name:String", "Age:Integer"),
				comp("JSONEncode", prop("Indent", "false"), FlowRunner.output("Text")));
		assertEquals("{\"record\":[{\"Name\":\"Ada\",\"Age\":36},{\"Name\":\"Alan\",\"Age\":41}]}", run(p, "Ada,36\nAlan,41\n"));
	}

	@Test
	public void jsonDecodeToRecords() throws Exception {
		// The record goes through a Converter to CSV, which quotes every value, the Integer too.
		Project p = flow(FlowRunner.output("Text"),
				comp("JSONDecode", "", FlowRunner.output("Record", "Name:String", "Age:Integer")),
				comp("Converter", "", FlowRunner.output("CSV", "Name:String", "Age:Integer")));
		assertEquals("\"Ada\",\"36\"\n", run(p, "{\"Name\":\"Ada\",\"Age\":36}"));
		// an array is refused unless the component loops
		assertCode("1", FlowRunner.failure(p, "Main", "[{\"Name\":\"Ada\"}]", null));
	}

	@Test
	public void xpathString() throws Exception {
		Project p = flow(FlowRunner.output("XML"),
				comp("XPathString", prop("XPath", "<Row Name=\"Title\" Type=\"String\" XPath=\"/book/title\"/>"), ""));
		ExecuteResult r = FlowRunner.run(p, "Main", "<book><title>Dune</title></book>", null);
		assertEquals("Dune", r.getStream().getStreamVariable("Title").strValue());
	}

	@Test
	public void xpathNodeset() throws Exception {
		Project p = flow(FlowRunner.output("XML"), comp("XPathNodeset", prop("XPath", "/shelf/book[@id='2']"), FlowRunner.output("XML")));
		String out = run(p, "<shelf><book id=\"1\">Dune</book><book id=\"2\">Emma</book></shelf>");
		assertEquals("<book id=\"2\">Emma</book>", body(out));
		// No node matches on an empty shelf, so the run fails. The error code shows only at the
		// end of the message.
		assertTrue(FlowRunner.failure(p, "Main", "<shelf/>", null).getMessage().endsWith(": 1"));
	}

	@Test
	public void xslt() throws Exception {
		// The stylesheet writes the parameter p, a colon, then the text of /a/b.
		Files.writeString(new File(home, "upper.xsl").toPath(),
				"<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
						+ "<xsl:output method=\"text\"/><xsl:param name=\"p\"/>"
						+ "<xsl:template match=\"/\"><xsl:value-of select=\"$p\"/>:<xsl:value-of select=\"/a/b\"/></xsl:template>"
						+ "</xsl:stylesheet>");
		Project p = flow(FlowRunner.output("XML"), comp("XSLT",
				prop("FilePath", new File(home, "upper.xsl").getPath()) + prop("Param", "<Row Name=\"p\" Type=\"String\" Default=\"got\"/>"), FlowRunner.output("Text")));
		assertEquals("got:hello", run(p, "<a><b>hello</b></a>"));
		Project missing = flow(FlowRunner.output("XML"), comp("XSLT", prop("FilePath", "none.xsl"), FlowRunner.output("Text")));
		// A relative path to a stylesheet that does not exist fails with code 2.
		assertCode("2", FlowRunner.failure(missing, "Main", "<a/>", null));
	}

	@Test
	public void xmlUpdate() throws Exception {
		// One component applies three rows: it replaces the text of /a/b, adds a c element holding
		// "added" under /a, and removes /a/old. The expected result shows c where old was.
		Project p = flow(FlowRunner.output("XML"), comp("XMLUpdate",
				prop("Update", "<Row Name=\"u\" TargetPath=\"/a/b\" Value=\"new\"/>")
						+ prop("Insert", "<Row Name=\"i\" TargetPath=\"/a\" TargetNode=\"c\" Value=\"added\"/>")
						+ prop("Delete", "<Row Name=\"d\" TargetPath=\"/a/old\"/>"), FlowRunner.output("XML")));
		assertEquals("<a><b>new</b><c>added</c></a>", body(run(p, "<a><b>was</b><old/></a>")));
	}

	/** Start -> XPathNodeset cutting out /a/b -> XMLMerge into the Start's document with the given Merge rows. */
	private static Project xmlMergeFlow(String rows) throws Exception {
		// The Start feeds both Part and Merge, so Merge has two inputs. Dest names the Start's
		// document as the one merged into. Each Merge row takes the node at SourcePath from the
		// component named in Source.
		String flow = " <Flow name=\"Main\">\n"
				+ "  <Component parts=\"Start\" name=\"Start1\">" + FlowRunner.output("XML") + "</Component>\n"
				+ "  <Component parts=\"XPathNodeset\" name=\"Part\">" + prop("XPath", "/a/b") + FlowRunner.output("XML") + "</Component>\n"
				+ "  <Component parts=\"XMLMerge\" name=\"Merge\">" + prop("Dest", "Start1")
				+ prop("Merge", rows) + FlowRunner.output("XML") + "</Component>\n"
				+ "  <Component parts=\"End\" name=\"End1\"/>\n"
				+ "  <Link name=\"L1\"><Input name=\"Start1\"/><Output name=\"Part\"/></Link>\n"
				+ "  <Link name=\"L2\"><Input name=\"Start1\"/><Output name=\"Merge\"/></Link>\n"
				+ "  <Link name=\"L3\"><Input name=\"Part\"/><Output name=\"Merge\"/></Link>\n"
				+ "  <Link name=\"L4\"><Input name=\"Merge\"/><Output name=\"End1\"/></Link>\n"
				+ " </Flow>\n";
		return FlowRunner.compile("Format" + (++count), flow);
	}

	@Test
	public void xmlMerge() throws Exception {
		Project p = xmlMergeFlow("<Row Name=\"/a\" Source=\"Part\" SourcePath=\"/b\"/>");
		// the b element that Part cut out is merged under the a of the Start's document
		assertEquals("<a><b>x</b><b>x</b></a>", body(run(p, "<a><b>x</b></a>")));
	}

	@Test
	public void xmlMergeIntoEachDest() throws Exception {
		Project p = xmlMergeFlow("<Row Name=\"/a/c\" Source=\"Part\" SourcePath=\"/b\"/><Row Name=\"/a/c\" Source=\"Part\" SourcePath=\"/b/@k\"/>");
		// each c without a key gets its own copy of the b element and of its attribute
		assertEquals("<a><b k=\"1\">x</b><c k=\"1\"><b k=\"1\">x</b></c><c k=\"1\"><b k=\"1\">x</b></c></a>",
				body(run(p, "<a><b k=\"1\">x</b><c/><c/></a>")));
	}

	@Test
	public void converter() throws Exception {
		// Record to CSV is converted in the JSONDecode, HtmlParse and ExifGet flows
		Project p = flow(FlowRunner.output("CSV", "Name:String"), comp("Converter", "", FlowRunner.output("XML")));
		// CSV to XML is not a supported conversion. The message ends with the pair it refused.
		assertTrue(FlowRunner.failure(p, "Main", "Ada\n", null).getMessage().endsWith("CSV > XML"));
		String xml = "<people><person><Age>36</Age><Name>Ada</Name></person><person><Age>41</Age><Name>Alan</Name></person></people>";
		Project toXml = flow(FlowRunner.output("JSON"), comp("Converter", "", FlowRunner.output("XML")));
		// Each object in the person array becomes its own person element inside root. In the
		// expected output Age comes before Name, unlike in the input.
		assertEquals("<root>" + xml + "</root>", body(run(toXml, "{\"people\":{\"person\":[{\"Name\":\"Ada\",\"Age\":36},{\"Name\":\"Alan\",\"Age\":41}]}}")));
		// a document may start with a line feed
		assertEquals("<root><a>1</a></root>", body(run(toXml, "\n{\"a\":1}")));
		// the JSON takes the document element's content
		Project toJson = flow(FlowRunner.output("XML"), comp("Converter", "", FlowRunner.output("JSON")));
		// Numbers come back as strings, for example "36", and the keys are in the order Age, Name.
		assertEquals("{\"person\":[{\"Age\":\"36\",\"Name\":\"Ada\"},{\"Age\":\"41\",\"Name\":\"Alan\"}]}", run(toJson, xml));
		// a text that does not parse fails in the Converter with the parser's message; the Converter has no error code of its own
		Project text = flow(FlowRunner.output("Text"), comp("Converter", "", FlowRunner.output("JSON")));
		Exception e = FlowRunner.failure(text, "Main", "{\"Name\": Ada", null);
		// Only the prefix of the parser's message is checked.
		assertTrue(e.toString(), e instanceof StreamException && e.getMessage().startsWith("Expected a ',' or '}'"));
	}

	/** A JSON array's null item stays marked null; an array document would need several roots and is refused, not cut to its first item. */
	@Test
	public void converterJsonArraysToXml() throws Exception {
		Project toXml = flow(FlowRunner.output("JSON"), comp("Converter", "", FlowRunner.output("XML")));
		// The null item becomes an empty element marked isNull="true", and the second item follows
		// as usual.
		assertEquals("<root><a isNull=\"true\" /><a>x</a></root>", body(run(toXml, "{\"a\":[null,\"x\"]}")));
		Exception e = FlowRunner.failure(toXml, "Main", "[{\"a\":1},{\"a\":2}]", null);
		// Only the exception type is checked for the refused array document.
		assertTrue(e.toString(), e instanceof StreamException);
	}

	/** A text becomes fixed-length records also when the fixed-length stream names no encoding, in memory reduction mode, without it, and in a flow of high capacity streams. */
	@Test
	public void converterTextToFixedLengthWithoutEncoding() throws Exception {
		// Each record is 10 characters: id takes 3 from position 0, and name takes 7 from position
		// 3. The 20-character input therefore gives 2 records, and the first id is "001".
		// MemoryReductionMode is true only in "reduced", and UseHighCapacityStreams is set on the
		// Start only in "high capacity".
		for (String mode : new String[] {"plain", "reduced", "high capacity"}) {
			String fixed = "<Output stream=\"FixedLength\">" + prop("RecordDelimiter", "RecordLength") + prop("RecordLength", "10")
					+ prop("MemoryReductionMode", String.valueOf(mode.equals("reduced"))) + "<Property name=\"Fields\"><Field name=\"id\" type=\"String\" startPosition=\"0\" length=\"3\"/>"
					+ "<Field name=\"name\" type=\"String\" startPosition=\"3\" length=\"7\"/></Property></Output>";
			String start = (mode.equals("high capacity") ? prop("UseHighCapacityStreams", "true") : "") + FlowRunner.output("Text");
			StreamDataObject out = FlowRunner.run(flow(start, comp("Converter", "", fixed)), "Main", "001Ada    002Alan   ", null).getStream();
			// The mode is the assertion message, so a failure names the mode that broke.
			assertEquals(mode, 2, out.getRecordCount());
			assertEquals(mode, "001", out.getRecord().getValue("id").strValue());
		}
	}

	@Test
	public void htmlParse() throws Exception {
		// Each li matched by BaseSelector gives one record. With an empty Selector, the rows read
		// from the li itself: #text gives its text and id its attribute, as the expected CSV
		// shows.
		Project p = flow(FlowRunner.output("HTML"), comp("HtmlParse", prop("BaseSelector", "li")
				+ prop("Values", "<Row Name=\"Item\" Selector=\"\" Target=\"#text\" Type=\"String\"/><Row Name=\"Id\" Selector=\"\" Target=\"id\" Type=\"String\"/>"),
				FlowRunner.output("Record", "Item:String", "Id:String")),
				comp("Converter", "", FlowRunner.output("CSV", "Item:String", "Id:String")));
		ExecuteResult r = FlowRunner.run(p, "Main", "<html><head><title>T</title></head><body><ul><li id=\"a\">one</li><li id=\"b\">two</li></ul></body></html>", null);
		assertEquals("\"one\",\"a\"\n\"two\",\"b\"\n", FlowRunner.text(r));
		// A page without any li fails with code 1.
		assertCode("1", FlowRunner.failure(p, "Main", "<html><body/></html>", null));
	}

	@Test
	public void csvGet() throws Exception {
		Files.writeString(new File(home, "people.csv").toPath(), "Name,Age\nAda,36\nAlan,41\n");
		// StartRow 2 skips the header line. The Start's input text is empty, because the rows come
		// from the file.
		Project p = flow(FlowRunner.output("Text"), comp("CSV(Get)", prop("FilePath", new File(home, "people.csv").getPath()) + prop("StartRow", "2") + prop("GetByLoop", "10") + prop("FileEncoding", "UTF-8"),
				FlowRunner.output("CSV", "Name:String", "Age:Integer")));
		assertEquals("\"Ada\",\"36\"\n\"Alan\",\"41\"\n", run(p, ""));
		Project missing = flow(FlowRunner.output("Text"), comp("CSV(Get)", prop("FilePath", new File(home, "none.csv").getPath()), FlowRunner.output("CSV", "Name:String")));
		// A missing CSV file fails with code 3.
		assertCode("3", FlowRunner.failure(missing, "Main", "", null));
	}

	@Test
	public void mimeEncodeThenDecode() throws Exception {
		Project p = flow(FlowRunner.output("Text"),
				comp("MIMEEncode", prop("MIMEType", "MAIL") + prop("ContentType", "text/plain") + prop("ContentTypeCharset", "utf-8"), FlowRunner.output("MIME")));
		String mime = run(p, "hello mime");
		// The body follows the headers after an empty line and ends the text.
		assertTrue(mime, mime.contains("Content-Type: text/plain;") && mime.contains("charset=\"utf-8\"") && mime.endsWith("\n\nhello mime"));
		Project d = flow(FlowRunner.output("Text"),
				comp("MIMEEncode", prop("MIMEType", "MAIL") + prop("ContentType", "text/plain") + prop("ContentTypeCharset", "utf-8"), FlowRunner.output("MIME")),
				comp("MIMEDecode", prop("Source", "part[0]"), FlowRunner.output("Text")));
		assertEquals("hello mime", run(d, "hello mime"));
		Project bad = flow(FlowRunner.output("Text"),
				comp("MIMEEncode", prop("ContentType", "textplain"), FlowRunner.output("MIME")));
		// A ContentType without a slash fails, and its code shows only at the end of the message.
		assertTrue(FlowRunner.failure(bad, "Main", "x", null).getMessage().endsWith(": 2"));
	}

	@Test
	public void jsonPathStringAndStream() throws Exception {
		String json = "{\"store\":{\"book\":[{\"title\":\"Dune\",\"price\":9},{\"title\":\"Emma\",\"price\":5}]}}";
		Project s = flow(FlowRunner.output("JSON"), comp("JsonPathString",
				prop("Get", "<Row Name=\"First\" JsonPath=\"$.store.book[0].title\" ValueType=\"String\"/>"), ""));
		ExecuteResult r = FlowRunner.run(s, "Main", json, null);
		assertEquals("Dune", r.getStream().getStreamVariable("First").strValue());
		// The filter's less-than sign is written as &lt; because it sits inside XML. Only the book
		// priced 5 passes, and its title comes out as a quoted JSON string.
		Project st = flow(FlowRunner.output("JSON"), comp("JsonPathStream", prop("JsonPath", "$.store.book[?(@.price &lt; 6)].title"), FlowRunner.output("JSON")));
		assertEquals("\"Emma\"", run(st, json));
		Project bad = flow(FlowRunner.output("JSON"), comp("JsonPathStream", prop("JsonPath", "$.store[["), FlowRunner.output("JSON")));
		// A path that does not parse fails with code 1.
		assertCode("1", FlowRunner.failure(bad, "Main", json, null));
	}

	@Test
	public void jsonInsertUpdateDelete() throws Exception {
		// The inserts add "added": 7 at the root and put "b" at index 1 of tags, between "a" and
		// "c". The update renames the book, and the delete removes gone. The last output indents
		// with tabs, written as the escaped &lt;tab&gt;. The expected keys come out as added,
		// name, tags.
		Project p = flow(FlowRunner.output("JSON"),
				comp("JsonInsert", prop("OnConflict", "Error") + prop("Insert", "<Row Name=\"i\" TargetPath=\"$\" JsonFieldName=\"added\" ValueType=\"Integer\" Value=\"7\"/>"
						+ "<Row Name=\"t\" TargetPath=\"$.tags\" JsonFieldName=\"1\" ValueType=\"String\" Value=\"b\"/>"), FlowRunner.output("JSON")),
				comp("JsonUpdate", prop("Update", "<Row Name=\"u\" TargetPath=\"$.name\" ValueType=\"String\" Value=\"Emma\"/>"), FlowRunner.output("JSON")),
				comp("JsonDelete", prop("Delete", "<Row Name=\"$.gone\"/>"),
						"<Output stream=\"JSON\">" + prop("Indent", "true") + prop("IndentChar", "&lt;tab&gt;") + "</Output>"));
		assertEquals("{\n\t\"added\": 7,\n\t\"name\": \"Emma\",\n\t\"tags\": [\n\t\t\"a\",\n\t\t\"b\",\n\t\t\"c\"\n\t]\n}", run(p, "{\"name\":\"Dune\",\"gone\":1,\"tags\":[\"a\",\"c\"]}"));
		Project conflict = flow(FlowRunner.output("JSON"),
				comp("JsonInsert", prop("OnConflict", "Error") + prop("Insert", "<Row Name=\"i\" TargetPath=\"$\" JsonFieldName=\"name\" ValueType=\"String\" Value=\"x\"/>"), FlowRunner.output("JSON")));
		// With OnConflict Error, inserting a field that already exists fails with code 6.
		assertCode("6", FlowRunner.failure(conflict, "Main", "{\"name\":\"Dune\"}", null));
	}

	@Test
	public void jsonMerge() throws Exception {
		String json = "{\"owner\":{\"name\":\"Ada\"},\"books\":[{\"t\":\"A\"},{\"t\":\"B\"}]}";
		// Each book receives an owner field holding the value of $.name from the Owner stream.
		org.json.JSONArray books = new org.json.JSONObject(run(mergeFlow("owner"), json)).getJSONArray("books");
		assertEquals("Ada", books.getJSONObject(0).getString("owner"));
		assertEquals("Ada", books.getJSONObject(1).getString("owner"));
		// the books have a "t" already
		assertCode("6", FlowRunner.failure(mergeFlow("t"), "Main", json, null));
	}

	private static Project mergeFlow(String name) throws Exception {
		// JsonPathStream cuts out $.owner. JsonMerge takes the Start's document as Base and adds a
		// field to every match of $.books[*], with the given name and the value of $.name from
		// that cut.
		String flow = " <Flow name=\"Main\">\n"
				+ "  <Component parts=\"Start\" name=\"Start1\">" + FlowRunner.output("JSON") + "</Component>\n"
				+ "  <Component parts=\"JsonPathStream\" name=\"Owner\">" + prop("JsonPath", "$.owner") + FlowRunner.output("JSON") + "</Component>\n"
				+ "  <Component parts=\"JsonMerge\" name=\"Merge\">" + prop("Base", "Start1") + prop("OnConflict", "Error")
				+ prop("Merge", "<Row BasePath=\"$.books[*]\" Name=\"" + name + "\" Source=\"Owner\" SourcePath=\"$.name\"/>") + FlowRunner.output("JSON") + "</Component>\n"
				+ "  <Component parts=\"End\" name=\"End1\"/>\n"
				+ "  <Link name=\"L1\"><Input name=\"Start1\"/><Output name=\"Owner\"/></Link>\n"
				+ "  <Link name=\"L2\"><Input name=\"Start1\"/><Output name=\"Merge\"/></Link>\n"
				+ "  <Link name=\"L3\"><Input name=\"Owner\"/><Output name=\"Merge\"/></Link>\n"
				+ "  <Link name=\"L4\"><Input name=\"Merge\"/><Output name=\"End1\"/></Link>\n"
				+ " </Flow>\n";
		return FlowRunner.compile("Format" + (++count), flow);
	}

	@Test
	public void imageConvertThenExifGet() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 40 by 20 PNG, built in memory with default pixels.
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
		String exifFields = "<Property name=\"Fields\"><Field name=\"Image Width\" type=\"String\"/><Field name=\"Image Height\" type=\"String\"/></Property>";
		// Width 10 with the aspect ratio kept gives a height of 20 × 10 / 40 = 5. ExifGet reads
		// both sizes from the JPEG as text.
		Project p = flow(FlowRunner.output("Binary"),
				comp("ImageConverter", prop("OutputFormat", "JPEG") + prop("OutputImageWidth", "10") + prop("PreserveAspectRatio", "true"), FlowRunner.output("Binary")),
				comp("ExifGet", "", "<Output stream=\"Record\">" + exifFields + "</Output>"),
				comp("Converter", "", "<Output stream=\"CSV\">" + exifFields + "</Output>"));
		// the 40x20 PNG becomes a 10x5 JPEG
		assertEquals("\"10 pixels\",\"5 pixels\"\n", FlowRunner.text(runBytes(p, png.toByteArray())));
		// a PNG carries no JPEG metadata
		Project exif = flow(FlowRunner.output("Binary"), comp("ExifGet", "", "<Output stream=\"Record\">" + exifFields + "</Output>"));
		assertCode("5", failureBytes(exif, png.toByteArray()));
	}

	/**
	 * FlowRunner.run takes text input, so for bytes the Start component's stream factory creates
	 * the stream directly. The result is read from the info after FlowWorker.run returns.
	 */
	private static FlowWorkInfo executeBytes(Project p, byte[] data) throws Exception {
		Flow flow = p.getFlow("Main");
		FlowWorkInfo info = new FlowWorkInfo();
		info.setFlow(flow);
		info.setStream(flow.getStartComponent().getStreamFactory().create(data));
		new FlowWorker().run(info);
		return info;
	}

	/**
	 * If any exception was recorded, it throws an AssertionError with the first one as its cause.
	 * Otherwise it returns the result.
	 */
	private static ExecuteResult runBytes(Project p, byte[] data) throws Exception {
		ExecuteResult r = executeBytes(p, data).getExecuteResult();
		if (r.getExceptionCount() > 0) {
			throw new AssertionError("flow failed", r.getException(0));
		}
		return r;
	}

	/**
	 * Asserts that at least one exception was recorded and returns the first.
	 */
	private static Exception failureBytes(Project p, byte[] data) throws Exception {
		ExecuteResult r = executeBytes(p, data).getExecuteResult();
		assertTrue("flow failed", r.getExceptionCount() > 0);
		return r.getException(0);
	}
}
