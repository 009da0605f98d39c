/*
 * Integration tests that start the engine, register the format components and a text split loop,
 * then run small flows and check either the output stream or the error a failing run raises. Each
 * test builds its project with project, which passes the flow name Main, a Start output fragment
 * and the component fragments in order to FlowRunner.chain and compiles the result. The helpers
 * comp and prop make that component and property XML. The XML names components by the strings
 * registered in startEngine, so those strings and the comp calls must match exactly. assertError
 * is public and static so the PDF tests can reuse it.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.control.TextSplitLoopComponent;
import com.pelvonia.asteria.testutil.FlowRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Format components of part 007 run in flows in the engine.
 */
public class FormatComponentsIT {

	@BeforeClass
	public static void startEngine() throws Exception {
		// Starts the shared engine once for the class. The register calls that follow bind each
		// parts string to a component class; the strings include the space and parentheses in HTML
		// (Output).
		FlowRunner.start();
		FlowRunner.register("Gzip", GzipComponent.class);
		FlowRunner.register("Gunzip", GunzipComponent.class);
		FlowRunner.register("Zip", ZipComponent.class);
		FlowRunner.register("UnZip", UnZipComponent.class);
		FlowRunner.register("MIMEEncode", MIMEEncoderComponent.class);
		FlowRunner.register("MIMEDecode", MIMEDecoderComponent.class);
		FlowRunner.register("HTML (Output)", HTMLOutputComponent.class);
		FlowRunner.register("TextSplitLoop", TextSplitLoopComponent.class);
	}

	/**
	 * The Start component gets startOutput as its output XML, and the given component fragments
	 * follow it in the order passed.
	 */
	private static Project project(String name, String startOutput, String... components) throws Exception {
		return FlowRunner.compile(name, FlowRunner.chain("Main", startOutput, components));
	}

	/**
	 * Values are joined without escaping, so a body holding markup meant as a value must already
	 * be escaped, as the HTML template below is with &lt;.
	 */
	private static String comp(String parts, String body) {
		return "<Component parts=\"" + parts + "\">" + body + "</Component>\n";
	}

	private static String prop(String name, String value) {
		return "<Property name=\"" + name + "\">" + value + "</Property>";
	}

	/**
	 * The exception a component threw: its component's name and its message code (or, where the
	 * component gives no code, the component's message of that code with the given argument).
	 */
	public static void assertError(Exception e, String component, String code, Object... arg) {
		// The type is checked before the cast so a wrong exception fails the assertion instead of
		// throwing; e.toString() is the message of every assertion so the actual error shows.
		assertTrue(e.toString(), e instanceof FlowException);
		FlowException fe = (FlowException) e;
		// A null component compares as a null name, so an expected null matches an error raised
		// outside any component.
		assertEquals(e.toString(), component, fe.getComponent() == null ? null : fe.getComponent().getName());
		// The code is compared when the exception carries one or when no argument is given.
		// Otherwise the message must equal the component's message for that code with arg[0], as
		// with code 2 and plain in mimeEncodeRejectsABadContentType.
		if (fe.getErrorCode() != null || arg.length == 0) {
			assertEquals(e.toString(), code, fe.getErrorCode());
		} else {
			assertEquals(fe.getComponent().getMessage(code, arg[0]), fe.getMessage());
		}
	}

	/**
	 * Text stream output with UTF-8 encoding, used where non-ASCII input such as grüße must come
	 * out as the same characters.
	 */
	private static final String UTF8_TEXT = "<Output stream=\"Text\"><Property name=\"Encoding\">UTF-8</Property></Output>";

	@Test
	public void gzipThenGunzip() throws Exception {
		String text = "hello gzip hello gzip hello gzip\n";
		Project gz = project("GzipOnly", FlowRunner.output("Binary"), comp("Gzip", FlowRunner.output("Binary")));
		// The packed bytes are first read back with the JDK's GZIPInputStream, apart from the
		// Gunzip component; only then is the round trip run.
		byte[] packed = FlowRunner.run(gz, "Main", text, null).getStream().byteValue();
		assertEquals(text, new String(new GZIPInputStream(new ByteArrayInputStream(packed)).readAllBytes(), StandardCharsets.UTF_8));
		Project both = project("GzipBoth", FlowRunner.output("Binary"), comp("Gzip", FlowRunner.output("Binary")),
				comp("Gunzip", FlowRunner.output("Binary")));
		assertEquals(text, new String(FlowRunner.run(both, "Main", text, null).getStream().byteValue(), StandardCharsets.UTF_8));
	}

	@Test
	public void gunzipRejectsPlainData() throws Exception {
		Project p = project("GunzipBad", FlowRunner.output("Binary"), comp("Gunzip", FlowRunner.output("Binary")));
		// Plain text is not gzip data, so the run fails; the error is expected from C1, the first
		// component after Start.
		assertError(FlowRunner.failure(p, "Main", "not gzip data", null), "C1", "1");
	}

	@Test
	public void zipThenUnzip() throws Exception {
		Project zip = project("ZipOnly", FlowRunner.output("Text"), comp("Zip", FlowRunner.output("Binary")));
		byte[] packed = FlowRunner.run(zip, "Main", "zipped text", null).getStream().byteValue();
		try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(packed))) {
			ZipEntry entry = zis.getNextEntry();
			// No file name property is set on Zip, so the single entry is expected under this
			// name.
			assertEquals("Asteria-Stream1.txt", entry.getName());
			assertEquals("zipped text", new String(zis.readAllBytes(), StandardCharsets.UTF_8));
		}
		Project both = project("ZipBoth", FlowRunner.output("Text"), comp("Zip", FlowRunner.output("Binary")),
				comp("UnZip", FlowRunner.output("Text")));
		assertEquals("zipped text", FlowRunner.text(FlowRunner.run(both, "Main", "zipped text", null)));
	}

	@Test
	public void unzipRejectsAnArchiveWithoutMatchingFile() throws Exception {
		// The archive holds only Asteria-Stream1.txt, so the *.csv pattern matches nothing and the
		// second component, C2, raises the error.
		Project p = project("UnzipNone", FlowRunner.output("Text"), comp("Zip", FlowRunner.output("Binary")),
				comp("UnZip", prop("FilePath", "*.csv") + FlowRunner.output("Text")));
		// message 1: no file in the archive
		assertError(FlowRunner.failure(p, "Main", "zipped text", null), "C2", "1");
	}

	@Test
	public void mimeEncodeThenDecode() throws Exception {
		String enc = comp("MIMEEncode", prop("MIMEType", "MAIL") + prop("ContentType", "text/plain")
				+ prop("ContentTypeCharset", "utf-8") + prop("ContentTransferEncoding", "base64") + FlowRunner.output("MIME"));
		Project p = project("MimeEnc", UTF8_TEXT, enc);
		// The checks look for the charset parameter, the transfer encoding header and the base64
		// body in the MIME text.
		String mime = FlowRunner.text(FlowRunner.run(p, "Main", "grüße", null));
		assertTrue(mime, mime.contains("charset=\"utf-8\""));
		assertTrue(mime, mime.contains("Content-Transfer-Encoding: base64"));
		assertTrue(mime, mime.contains("Z3LDvMOfZQ=="));
		Project both = project("MimeBoth", UTF8_TEXT, enc,
				comp("MIMEDecode", prop("Source", "part[0]") + UTF8_TEXT));
		assertEquals("grüße", FlowRunner.text(FlowRunner.run(both, "Main", "grüße", null)));
	}

	@Test
	public void mimeEncodeRejectsABadContentType() throws Exception {
		Project p = project("MimeBad", FlowRunner.output("Text"),
				comp("MIMEEncode", prop("ContentType", "plain") + FlowRunner.output("MIME")));
		// Passing plain makes assertError compare the component's message 2 for plain when the
		// exception has no code, and the code 2 when it has one.
		assertError(FlowRunner.failure(p, "Main", "x", null), "C1", "2", "plain");
	}

	@Test
	public void htmlOutputFromInlineTemplate() throws Exception {
		// The CSV Start output has one Name field, so the lines Ada and Alan become two records
		// that the template's foreach turns into two li items.
		Project p = project("Html", FlowRunner.output("CSV", "Name:String"),
				comp("HTML (Output)", prop("Mode", "Inline")
						+ prop("Template", "&lt;ul&gt;#foreach($r in $in.array(0))&lt;li&gt;$r.field('Name')&lt;/li&gt;#end&lt;/ul&gt;")
						+ FlowRunner.output("HTML")));
		assertEquals("<ul><li>Ada</li><li>Alan</li></ul>", FlowRunner.text(FlowRunner.run(p, "Main", "Ada\nAlan\n", null)));
	}

	@Test
	public void textSplitLoop() throws Exception {
		// each turn passes one piece on; a Mapper joins the pieces in a flow variable
		String flow = FlowRunner.chain("Main", UTF8_TEXT, comp("TextSplitLoop", prop("Separator", ";") + UTF8_TEXT),
				"<Component parts=\"Mapper\"><Property name=\"Mappings\"><m:Mapping name=\"Join\" method=\"CONCATENATE\">"
						+ "<m:Property name=\"Separator\">+</m:Property><m:Property name=\"NoSeparatorWhenEmpty\">true</m:Property>"
						+ "<m:Input name=\"Acc\" type=\"flowVariable\"/><m:Input name=\"Object\" type=\"field\"/>"
						+ "<m:Output name=\"Acc\" type=\"flowVariable\"/><m:Output name=\"Text\" type=\"field\"/></m:Mapping></Property>"
						+ FlowRunner.output("CSV", "Text:String") + "</Component>\n");
		// chain builds only components, so the flow variable Acc, empty by default, is put in
		// front of the Start component; the Mapper reads and writes Acc on every turn.
		flow = flow.replace("<Component parts=\"Start\"", "<Variables><Field name=\"Acc\" type=\"String\" default=\"\"/></Variables>\n  <Component parts=\"Start\"");
		Project p = FlowRunner.compile("Split", flow);
		// The pieces a, b and c are joined into a+b+c in Acc. NoSeparatorWhenEmpty keeps a + off
		// the first join, and the CSV output quotes the value.
		assertEquals("\"a+b+c\"\n", FlowRunner.text(FlowRunner.run(p, "Main", "a;b;c", null)));
	}
}
