/*
 * Integration tests for the PDF components. Each test makes its input PDFs with PDFBox in a pdf
 * folder, compiles a flow that runs one component on them, and reads the result back with PDFBox,
 * ImageIO, the JDK print API or Bouncy Castle. The helpers pdf, text and pdfText write and read
 * documents. comp turns name-value pairs, plus an optional trailing output fragment, into
 * component XML. Some components are registered in startEngine and others inside the test that
 * uses them, before compiling. The error tests reuse FormatComponentsIT.assertError and expect C1
 * as the name of the first component.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.generic.pki.HomeUserManager;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.flowlibrary2.component.recordsql.RecordComponentsIT;
import com.pelvonia.asteria.flowlibrary2.stream.util.JsonConvertException;
import com.pelvonia.asteria.testutil.FlowRunner;
import com.pelvonia.asteria.value.Value;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import java.lang.reflect.Proxy;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.StreamPrintService;
import javax.print.StreamPrintServiceFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * PDF components of parts 007 and 016 run in flows on PDF files the test makes with PDFBox.
 */
public class PDFComponentsIT {
	/**
	 * Folder for every file the tests make or write. It is set by startEngine, so the helpers rely
	 * on that having run.
	 */
	private static File dir;

	@BeforeClass
	public static void startEngine() throws Exception {
		// The pdf folder is made under the directory FlowRunner.start returns; mkdirs leaves an
		// existing folder as it is.
		dir = new File(FlowRunner.start(), "pdf");
		dir.mkdirs();
		FlowRunner.register("PDFExtractText", PDFExtractTextComponent.class);
		FlowRunner.register("PDFImage", PDFImageComponent.class);
		FlowRunner.register("PDFFileMerge", PDFFileMergeComponent.class);
		FlowRunner.register("PDFPrint", PDFPrintComponent.class);
	}

	/** A PDF with one page per text. */
	private static File pdf(String name, String... pages) throws Exception {
		File f = new File(dir, name);
		try (PDDocument doc = new PDDocument()) {
			for (String text : pages) {
				PDPage page = new PDPage();
				doc.addPage(page);
				try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
					cs.beginText();
					// Helvetica Bold at 36 points, starting 72 points from the left and 600 from
					// the bottom. Each page gets one line, which text extraction later reads back
					// in page order.
					cs.setFont(PDType1Font.HELVETICA_BOLD, 36);
					cs.newLineAtOffset(72, 600);
					cs.showText(text);
					cs.endText();
				}
			}
			// The save happens inside the try so the document is still open when written; a reused
			// name overwrites the file.
			doc.save(f);
		}
		return f;
	}

	private static String text(File f) throws Exception {
		try (PDDocument doc = PDDocument.load(f)) {
			// Trims the stripper's trailing line breaks and turns CRLF into LF, so expected
			// strings can use \n on any platform.
			return new PDFTextStripper().getText(doc).trim().replace("\r\n", "\n");
		}
	}

	private static String comp(String parts, String... props) {
		StringBuilder sb = new StringBuilder("<Component parts=\"" + parts + "\">");
		// Reads props as name then value; the test i + 1 < length stops before an unpaired last
		// element.
		for (int i = 0; i + 1 < props.length; i += 2) {
			sb.append("<Property name=\"").append(props[i]).append("\">").append(props[i + 1]).append("</Property>");
		}
		// An odd count makes the last element raw XML placed after the properties. For example,
		// comp("PDF(Merge)", output) has length 1, so it gives no property and just the output.
		return sb.append(props.length % 2 == 1 ? props[props.length - 1] : "").append("</Component>\n").toString();
	}

	private static Project project(String name, String startOutput, String... components) throws Exception {
		return FlowRunner.compile(name, FlowRunner.chain("Main", startOutput, components));
	}

	@Test
	public void pdfExtractText() throws Exception {
		File f = pdf("two.pdf", "First page", "Second page");
		// The Start output is empty and the run's input is null: the component reads the file
		// named by From, not the Start stream.
		Project p = project("Extract", "", comp("PDFExtractText", "From", f.getPath(), "PageSelectType", "all",
				FlowRunner.output("Record", "Page:Integer", "Text:String")));
		// The record text is expected as Page,Text items each ended by a semicolon; \s* allows the
		// whitespace that extraction leaves after each page's text.
		String records = RecordComponentsIT.records(FlowRunner.text(FlowRunner.run(p, "Main", null, null)));
		assertTrue(records, records.matches("(?s)1,First page\\s*;2,Second page\\s*;"));
	}

	@Test
	public void pdfExtractTextRejectsAPageBeyondTheEnd() throws Exception {
		File f = pdf("one.pdf", "Only page");
		Project p = project("ExtractBad", "", comp("PDFExtractText", "From", f.getPath(), "PageSelectType", "one", "PageNo", "3",
				FlowRunner.output("Record", "Page:Integer", "Text:String")));
		// message 4: the page is beyond the document's last
		FormatComponentsIT.assertError(FlowRunner.failure(p, "Main", null, null), "C1", "4");
	}

	@Test
	public void pdfImage() throws Exception {
		File f = pdf("image.pdf", "Picture");
		File png = new File(dir, "img/page.png");
		FlowRunner.run(project("Image", "", comp("PDFImage", "From", f.getPath(), "PageSelectType", "one", "To", png.getPath(), "Dpi", "36")),
				"Main", null, null);
		// PDPage's default letter size is 612 by 792 points at 72 per inch, so 36 dpi halves it to
		// 306 by 396 pixels in the PNG written to To.
		BufferedImage image = ImageIO.read(png);
		// a letter page at 36 dpi
		assertEquals(306, image.getWidth());
		assertEquals(396, image.getHeight());
	}

	@Test
	public void pdfFileMerge() throws Exception {
		File a = pdf("a.pdf", "Alpha");
		File b = pdf("b.pdf", "Beta", "Gamma");
		File merged = new File(dir, "merged.pdf");
		String ns = "http://www.flowvendor.example/asteria/flowlibrary/record";
		// The record set is in the record namespace, with one Path record per input file, in the
		// order the pages should be merged.
		String records = "<RecordSet xmlns=\"" + ns + "\"><Record><Field name=\"Path\" type=\"String\">" + a.getPath() + "</Field></Record>"
				+ "<Record><Field name=\"Path\" type=\"String\">" + b.getPath() + "</Field></Record></RecordSet>";
		Project p = project("FileMerge", FlowRunner.output("Record", "Path:String"),
				comp("PDFFileMerge", "To", merged.getPath(), "Title", "Merged", FlowRunner.output("Record", "Path:String")));
		FlowRunner.run(p, "Main", records, null);
		// Alpha first, then Beta and Gamma, shows the merge keeps both the record order and each
		// file's page order.
		assertEquals("Alpha\nBeta\nGamma", text(merged));
		try (PDDocument doc = PDDocument.load(merged)) {
			// The Title property is expected in the document information dictionary.
			assertEquals("Merged", doc.getDocumentInformation().getTitle());
		}
	}

	@Test
	public void pdfPrintToAPostScriptPrinter() throws Exception {
		File f = pdf("print.pdf", "Printed");
		File ps = new File(dir, "printer.ps");
		// the local printer: a print service named "Test File Printer" that hands each job to the
		// JDK's PostScript stream printer writing into a file (a stream service itself is no printer
		// the lookup lists)
		StreamPrintServiceFactory[] factories = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
				DocFlavor.SERVICE_FORMATTED.PAGEABLE, "application/postscript");
		// The first PostScript factory for pageable output is used; its stream service writes the
		// job to printer.ps.
		StreamPrintService stream = factories[0].getPrintService(new FileOutputStream(ps));
		// A dynamic proxy presents the stream service as a plain PrintService. getName returns the
		// fixed name, equals is identity and hashCode is a constant, and every other call goes to
		// the stream service.
		PrintService printer = (PrintService) Proxy.newProxyInstance(PrintService.class.getClassLoader(), new Class<?>[] {PrintService.class},
				(proxy, method, args) -> "getName".equals(method.getName()) ? "Test File Printer"
						: "equals".equals(method.getName()) ? proxy == args[0] : "hashCode".equals(method.getName()) ? 1010
						: method.invoke(stream, args));
		// registerService returns true only when the service is newly registered; after that, a
		// lookup by name can find the proxy.
		assertTrue(PrintServiceLookup.registerService(printer));
		Project p = project("Print", "", comp("PDFPrint", "From", f.getPath(), "PageSelectType", "all", "PrinterName", printer.getName(),
				"MediaSize", "na-letter", "Scaling", "None", "Orientation", "Portrait", "Color", "Color"));
		FlowRunner.run(p, "Main", null, null);
		// The stream service is disposed once the flow has printed, and the file is read after
		// that.
		stream.dispose();
		// ISO-8859-1 maps each byte to one char, so binary parts cannot break the decode. The %!PS
		// header and showpage show that a page was emitted.
		String postscript = new String(Files.readAllBytes(ps.toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(postscript.substring(0, 20), postscript.startsWith("%!PS"));
		assertTrue(postscript.contains("showpage"));
	}

	@Test
	public void pdfPrintRejectsAnUnknownPrinter() throws Exception {
		File f = pdf("print2.pdf", "Printed");
		Project p = project("PrintBad", "", comp("PDFPrint", "From", f.getPath(), "PageSelectType", "all", "PrinterName", "No such printer",
				"MediaSize", "iso-a4", "Scaling", "Scale", "Orientation", "Automatic", "Color", "Color"));
		// message 2: no printer of that name
		FormatComponentsIT.assertError(FlowRunner.failure(p, "Main", null, null), "C1", "2");
	}

	/**
	 * A JKS store "signermy_cert.store" in the flow user's keystore folder with a self-signed RSA
	 * key under the alias the component reads, and the store and key passwords as user attributes.
	 */
	private static void signerStore(String name) throws Exception {
		// Everything goes to the super user: the store under that user's home directory and the
		// passwords as that user's attributes.
		User user = FlowEngine.getSuperUser();
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		// 2048-bit RSA. The self-signed certificate has CN=Test Signer as both subject and issuer
		// and serial 1, is valid from now until 86400000 ms (one day) later, and is signed with
		// SHA256withRSA.
		gen.initialize(2048);
		KeyPair pair = gen.generateKeyPair();
		X500Name subject = new X500Name("CN=Test Signer");
		Date now = new Date();
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject, BigInteger.ONE,
				now, new Date(now.getTime() + 86400000L), subject, pair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
		KeyStore ks = KeyStore.getInstance("JKS");
		// Loading with null input makes an empty store, which must happen before entries can be
		// set.
		ks.load(null, null);
		// The private key is stored with the password keypass and a chain of one certificate.
		ks.setKeyEntry(HomeUserManager.ALIAS_USER_STORE, pair.getPrivate(), "keypass".toCharArray(), new Certificate[] {cert});
		// The file name is the prefix followed by my_cert.store, so signer gives
		// signermy_cert.store, the store the SignerCert property signer refers to.
		File store = new File(user.getHomeDirectory(), "keystore/" + name + "my_cert.store");
		store.getParentFile().mkdirs();
		try (FileOutputStream os = new FileOutputStream(store)) {
			ks.store(os, "storepass".toCharArray());
		}
		// The attribute names use the same prefix: signermy_keystore_password holds the store
		// password, and the next line's signermy_keystore_privatekey_password holds the key
		// password.
		FlowEngine.getAACClient().setAttribute(user, user.getGroup().getCanonicalName(), user.getName(), name + "my_keystore_password", "storepass");
		FlowEngine.getAACClient().setAttribute(user, user.getGroup().getCanonicalName(), user.getName(), name + "my_keystore_privatekey_password", "keypass");
	}

	/** Signs with the default properties: a visible signature with the shipped (blank) logo. */
	@Test
	public void pdfDigitalSign() throws Exception {
		// The component is registered inside the test, so its name is bound only for flows
		// compiled after this line.
		FlowRunner.register("PDFDigitalSign", PDFDigitalSignComponent.class);
		signerStore("signer");
		File f = pdf("unsigned.pdf", "Contract");
		File signed = new File(dir, "signed/contract.pdf");
		FlowRunner.run(project("Sign", "", comp("PDFDigitalSign", "From", f.getPath(), "To", signed.getPath(), "SignerCert", "signer",
				"SignerReason", "approved")), "Main", null, null);
		try (PDDocument doc = PDDocument.load(signed)) {
			PDSignature sig = doc.getLastSignatureDictionary();
			// The signature name is expected to match the certificate's CN, and the reason to
			// match the SignerReason property.
			assertEquals("Test Signer", sig.getName());
			assertEquals("approved", sig.getReason());
			// getSignedContent returns the bytes covered by the byte range and getContents the
			// embedded CMS data; the file is read once for each call.
			byte[] content = sig.getSignedContent(Files.readAllBytes(signed.toPath()));
			CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(content), sig.getContents(Files.readAllBytes(signed.toPath())));
			// Only the first signer is checked. Its certificate is found in the CMS by signer ID,
			// and verify checks the signature over the signed bytes with that certificate's key.
			SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
			X509CertificateHolder holder = (X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID()).iterator().next();
			assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(holder)));
		}
	}

	@Test
	public void pdfDigitalSignRejectsAnUnknownCertificate() throws Exception {
		FlowRunner.register("PDFDigitalSign", PDFDigitalSignComponent.class);
		// No signerStore call was made for the name nobody, so no nobodymy_cert.store exists for
		// this flow.
		File f = pdf("unsigned2.pdf", "Contract");
		Project p = project("SignBad", "", comp("PDFDigitalSign", "From", f.getPath(), "To", new File(dir, "signed/x.pdf").getPath(),
				"SignerCert", "nobody"));
		// message 5: no such key store
		FormatComponentsIT.assertError(FlowRunner.failure(p, "Main", null, null), "C1", "5");
	}

	/** A page with the title cell and a table of two rows for the Name field. */
	private static final String PCF = "<Property name=\"PCF\"><viewtemplate><component name=\"P1\" size=\"xlPaperA4\" layout=\"vertical\" font=\"Helvetica\" fontsize=\"12\">"
			+ "<header><text name=\"Title\" x=\"50\" y=\"50\" width=\"400\" height=\"30\" size=\"20\"/></header>"
			+ "<records><table name=\"People\"><record y=\"100\" height=\"20\">"
			+ "<field name=\"Name\" x=\"50\" y=\"0\" width=\"300\" height=\"20\"/></record><record y=\"120\" height=\"20\"/></table></records>"
			+ "</component></viewtemplate></Property><Property name=\"Cell\"><Row Name=\"Title\" Default=\"Team list\"/></Property>";

	/**
	 * Same reading as text, but for PDF bytes taken from an output stream.
	 */
	private static String pdfText(byte[] pdf) throws Exception {
		try (PDDocument doc = PDDocument.load(pdf)) {
			return new PDFTextStripper().getText(doc).trim().replace("\r\n", "\n");
		}
	}

	@Test
	public void pdfOutput() throws Exception {
		FlowRunner.register("PDF", PDFOutputComponent.class);
		Project p = project("PdfOut", FlowRunner.output("CSV", "Name:String"), comp("PDF", PCF + FlowRunner.output("Binary")));
		// The two CSV lines fill the table's two record rows; Team list is the Title cell's
		// Default from PCF.
		byte[] pdf = FlowRunner.run(p, "Main", "Ada\nAlan\n", null).getStream().byteValue();
		// The file is written for inspection only; the assertion reads the bytes.
		Files.write(new File(dir, "output.pdf").toPath(), pdf);
		assertEquals("Team list\nAda\nAlan", pdfText(pdf));
	}

	@Test
	public void pdfOutputRejectsMoreRecordsThanRows() throws Exception {
		FlowRunner.register("PDF", PDFOutputComponent.class);
		// PCF defines two record rows, so Grace, the third input line, has no row.
		Project p = project("PdfOutBad", FlowRunner.output("CSV", "Name:String"), comp("PDF", PCF + FlowRunner.output("Binary")));
		// message 201: the table overflows (no further page is defined)
		FormatComponentsIT.assertError(FlowRunner.failure(p, "Main", "Ada\nAlan\nGrace\n", null), "C1", "201");
	}

	@Test
	public void pdfOutputWritesEachRowOnce() throws Exception {
		FlowRunner.register("PDF", PDFOutputComponent.class);
		// page, top, body and bottom page with tables A and B of the given rows
		String[] rows = {"1,1", "1,1", "2,2", "2,1"};
		StringBuilder pcf = new StringBuilder("<Property name=\"PCF\"><viewtemplate>");
		for (int i = 0; i < rows.length; i++) {
			pcf.append("<component name=\"P").append(i).append("\" size=\"xlPaperA4\" layout=\"vertical\" font=\"Helvetica\" fontsize=\"12\"><records>");
			for (int t = 0; t < 2; t++) {
				pcf.append("<table name=\"").append("AB".charAt(t)).append("\">");
				// Only the first record of each table has the N field. A record's y is 100 for A
				// and 200 for B, plus 20 per row, so B's second row is at 220.
				for (int r = 0; r < Integer.parseInt(rows[i].split(",")[t]); r++) {
					pcf.append("<record y=\"").append(100 + t * 100 + r * 20).append("\" height=\"20\">")
							.append(r == 0 ? "<field name=\"N\" x=\"50\" y=\"0\" width=\"300\" height=\"20\"/>" : "").append("</record>");
				}
				pcf.append("</table>");
			}
			pcf.append("</records></component>");
		}
		pcf.append("</viewtemplate></Property><Property name=\"OutputType\">XML</Property>");
		String n = "<Field name=\"N\" type=\"String\" nodeType=\"Element\"/>";
		// The Start output parses XML whose root holds repeating A and B elements, each with one
		// N.
		String xml = "<Output stream=\"XML\"><Property name=\"Fields\"><Field name=\"root\" type=\"String\" nodeType=\"Element\">"
				+ "<Field name=\"A\" type=\"String\" nodeType=\"Element\" repeat=\"true\">" + n + "</Field>"
				+ "<Field name=\"B\" type=\"String\" nodeType=\"Element\" repeat=\"true\">" + n + "</Field></Field></Property></Output>";
		Project p = project("PdfOutPages", xml, comp("PDF", pcf + FlowRunner.output("Binary")));
		String out = new String(FlowRunner.run(p, "Main", "<root><A><N>Ada</N></A><A><N>Alan</N></A><A><N>Anna</N></A>"
				+ "<B><N>Bob</N></B><B><N>Ben</N></B><B><N>Bea</N></B></root>", null).getStream().byteValue(), StandardCharsets.UTF_8);
		for (String name : new String[] {"Ada", "Alan", "Anna", "Bob", "Ben", "Bea"}) {
			// split with limit -1 keeps trailing empty pieces, so the number of pieces minus one
			// is the exact number of times the name occurs; each name must occur once in the whole
			// output.
			assertEquals(out, 1, out.split(name, -1).length - 1);
		}
	}

	/** Start passes the names to two PDF components writing page descriptions (titles First and Second), then the merge. */
	private static byte[] merge(String name, String merge) throws Exception {
		FlowRunner.register("PDF", PDFOutputComponent.class);
		FlowRunner.register("PDF(Merge)", PDFMergeComponent.class);
		FlowRunner.register("PDFMerge2", PDFMergeComponent2.class);
		// Both PDF components write XML output, and each feeds the merge component.
		String xml = "<Property name=\"OutputType\">XML</Property>" + FlowRunner.output("Binary");
		// The flow is written out by hand because it branches: Start1 feeds A and B, both feed M,
		// and M feeds End1. The replaceFirst call names the merge component M so the links can
		// refer to it.
		String flow = " <Flow name=\"Main\">\n  <Component parts=\"Start\" name=\"Start1\">" + FlowRunner.output("CSV", "Name:String") + "</Component>\n"
				+ "  <Component parts=\"PDF\" name=\"A\">" + PCF.replace("Team list", "First") + xml + "</Component>\n"
				+ "  <Component parts=\"PDF\" name=\"B\">" + PCF.replace("Team list", "Second") + xml + "</Component>\n"
				+ "  " + merge.replaceFirst("<Component ", "<Component name=\"M\" ")
				+ "  <Component parts=\"End\" name=\"End1\"/>\n"
				+ "  <Link name=\"L1\"><Input name=\"Start1\"/><Output name=\"A\"/></Link>\n"
				+ "  <Link name=\"L2\"><Input name=\"Start1\"/><Output name=\"B\"/></Link>\n"
				+ "  <Link name=\"L3\"><Input name=\"A\"/><Output name=\"M\"/></Link>\n"
				+ "  <Link name=\"L4\"><Input name=\"B\"/><Output name=\"M\"/></Link>\n"
				+ "  <Link name=\"L5\"><Input name=\"M\"/><Output name=\"End1\"/></Link>\n"
				+ " </Flow>\n";
		// Both branches get the same two names, so each page lists Ada and Alan under its own
		// title.
		return FlowRunner.run(FlowRunner.compile(name, flow), "Main", "Ada\nAlan\n", null).getStream().byteValue();
	}

	@Test
	public void pdfMerge() throws Exception {
		byte[] pdf = merge("Merge", comp("PDF(Merge)", FlowRunner.output("Binary")));
		try (PDDocument doc = PDDocument.load(pdf)) {
			// One page is expected from each PDF component, and the text below shows First comes
			// before Second.
			assertEquals(2, doc.getNumberOfPages());
		}
		assertEquals("First\nAda\nAlan\nSecond\nAda\nAlan", pdfText(pdf));
	}

	@Test
	public void pdfMerge2() throws Exception {
		// PageRenumber is set to true, and the page count and text are expected to match pdfMerge.
		byte[] pdf = merge("Merge2", comp("PDFMerge2", "PageRenumber", "true", FlowRunner.output("Binary")));
		try (PDDocument doc = PDDocument.load(pdf)) {
			assertEquals(2, doc.getNumberOfPages());
		}
		assertEquals("First\nAda\nAlan\nSecond\nAda\nAlan", pdfText(pdf));
	}

	@Test
	public void pdfOutput2() throws Exception {
		FlowRunner.register("PDF2", PDFOutputComponent2.class);
		Project p = project("PdfOut2", FlowRunner.output("CSV", "Name:String"), comp("PDF2", PCF + FlowRunner.output("Binary")));
		// PDFOutputComponent2 on the same PCF is expected to give the title, then the records in
		// input order.
		assertEquals("Team list\nGrace\nEmmy", pdfText(FlowRunner.run(p, "Main", "Grace\nEmmy\n", null).getStream().byteValue()));
	}

	/** Two runs of one flow fill their own copies of the component's mapping, each with its own two lines for a cell designed with two lines. */
	@Test
	public void pdfOutputCopiesKeepTheirOwnLines() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// The pcf root's Title text cell is designed with two lines, split by a newline.
		factory.setNamespaceAware(true);
		Element pcf = factory.newDocumentBuilder().parse(new InputSource(new StringReader("<pcf><viewtemplate><component name=\"P1\" size=\"xlPaperA4\""
				+ " layout=\"vertical\" font=\"Helvetica\" fontsize=\"12\"><header><text name=\"Title\" x=\"50\" y=\"50\" width=\"400\" height=\"30\">Team\nlist</text>"
				+ "</header></component></viewtemplate></pcf>"))).getDocumentElement();
		PDFMapping mapping = new PDFMapping(pcf);
		// Two clones of one mapping; a value set on one is expected not to appear in the other.
		PDFMapping first = (PDFMapping) mapping.clone();
		PDFMapping second = (PDFMapping) mapping.clone();
		first.getPage().getCellMapping(0).setValue(new Value("Ada\nLovelace"));
		second.getPage().getCellMapping(0).setValue(new Value("Alan\nTuring"));
		// createPageElement builds the first clone's page into a blank document; each text element
		// found is joined with a | after it.
		NodeList rows = first.getPage().createPageElement(first.createBlankDocument()).getElementsByTagName("text");
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < rows.getLength(); i++) {
			text.append(rows.item(i).getTextContent()).append('|');
		}
		// Ada keeps its line break and Lovelace comes as the second line; Alan or Turing here
		// would mean the clones share cell values.
		assertEquals("Ada\n|Lovelace|", text.toString());
	}

	@Test
	public void advancedPdf() throws Exception {
		// The XML Start output parses people, and each person element becomes one row of the
		// person table.
		byte[] pdf = FlowRunner.run(advancedPdfProject(), "Main", "<people><person><Name>Ada</Name></person><person><Name>Alan</Name></person></people>", null)
				.getStream().byteValue();
		Files.write(new File(dir, "advanced.pdf").toPath(), pdf);
		assertEquals("Team list\nAda\nAlan", pdfText(pdf));
	}

	/** A table whose record has no data in the input has no rows; the page is made all the same. */
	@Test
	public void advancedPdfWithNoDataForATable() throws Exception {
		// An empty people element leaves the person table with no rows, so only the title is left.
		byte[] pdf = FlowRunner.run(advancedPdfProject(), "Main", "<people/>", null).getStream().byteValue();
		assertEquals("Team list", pdfText(pdf));
	}

	/** AdvancedPDF with a title cell and a table "person" of Name rows, its input XML. */
	private static Project advancedPdfProject() throws Exception {
		// This class is from flowlibrary3 and is registered under the name AdvancedPDF.
		FlowRunner.register("AdvancedPDF", com.pelvonia.asteria.flowlibrary3.component.format.PDFOutput2Component.class);
		// AdvancedPDF takes its fonts from the font folders of the data folder's aspdf.xconf; the
		// built-in iCOURIER needs no font file, but the font table exists only with a folder named
		File fonts = new File(dir, "fonts");
		fonts.mkdirs();
		// The configuration is written under the folder named by the asteria.data.home system
		// property and points FontRoot at the empty fonts folder.
		File conf = new File(System.getProperty("asteria.data.home"), "system/conf/aspdf.xconf");
		conf.getParentFile().mkdirs();
		Files.writeString(conf.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<PDFConfiguration version=\"1.0\"><FontRoot path=\""
				+ fonts.getPath() + "\"/></PDFConfiguration>\n");
		// The format placeholders are the item name, x, y and text. Both items get empty text and
		// are filled through target by the Title cell and the Name record item.
		String item = "<item name=\"%s\" x=\"%s\" y=\"%s\" width=\"300\" height=\"20\" layerno=\"1\" group=\"1\" viewpattern=\"0\" bgcolor=\"16777215\" componenttype=\"text\">"
				+ "<text fontname=\"iCOURIER\" fontstyle=\"0\" fontsize=\"12\" color=\"0\" hposition=\"left\" vposition=\"top\" fitfont=\"0\">%s</text>"
				+ "<line style=\"none\" color=\"0\" pensize=\"1\" penstyle=\"0\"/></item>";
		// A4 page of 595 by 842 with 20-point margins on each side. The person table allows at
		// most 5 records of height 20 in an area 100 high, and 5 × 20 = 100.
		String pcf = "<Property name=\"PCF\"><viewtemplate><pdfsetting layout=\"0\" mode=\"0\" notfullmode=\"0\">"
				+ "<other fitwindow=\"false\" hidemenubar=\"false\" hidetoolbar=\"false\" hidewindowui=\"false\" centerwindow=\"false\"/>"
				+ "<security strength=\"2\"/></pdfsetting>"
				+ "<component name=\"P1\" size=\"xlPaperA4\" layout=\"vertical\" xscale=\"595\" yscale=\"842\" upperspace=\"20\""
				+ " underspace=\"20\" leftspace=\"20\" rightspace=\"20\" showheader=\"false\" showfooter=\"false\"><body>"
				+ String.format(item, "TitleItem", "50", "50", "") + String.format(item, "NameItem", "50", "100", "")
				+ "</body><header><cell name=\"Title\" target=\"TitleItem\" group=\"1\" viewpattern=\"0\"/></header>"
				+ "<records><table name=\"person\" maxrecord=\"5\" height=\"100\" recordx=\"0\" recordy=\"0\" recordwidth=\"300\" recordheight=\"20\" tablecount=\"1\" group=\"1\" viewpattern=\"0\">"
				+ "<recorditem name=\"Name\" target=\"NameItem\"/></table></records></component></viewtemplate></Property>"
				+ "<Property name=\"Cell\"><Row Name=\"Title\" Default=\"Team list\"/></Property>";
		return project("Advanced", FlowRunner.output("XML"), comp("AdvancedPDF", pcf + FlowRunner.output("Binary")));
	}

	/** A preview's JSON whose only key holds several items would need several roots: it is refused, not cut to its first item. */
	@Test
	public void pdfPreviewJsonWithAnArrayUnderItsOnlyKeyIsRefused() throws Exception {
		try {
			// The only key, page, holds a two-element array, so the conversion must throw rather
			// than return.
			PDFJsonUtil.convertJsonToXml(new JSONObject("{\"page\":[{\"a\":1},{\"a\":2}]}"));
			fail();
		} catch (JsonConvertException e) {
			// The expected code is the one for too many top-level keys.
			assertEquals(JsonConvertException.ERROR_TOO_MANY_TOPLEVEL_KEY, e.getCode());
		}
	}
}
