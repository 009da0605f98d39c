package com.pelvonia.asteria.flowlibrary2.component.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowlibrary2.component.recordsql.RecordComponentsIT;
import com.pelvonia.asteria.testutil.FlowRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import java.lang.reflect.Proxy;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.StreamPrintService;
import javax.print.StreamPrintServiceFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * PDF components of parts 007 and 016 run in flows on PDF files the test makes with PDFBox.
 */
public class PDFComponentsIT {
	private static File dir;

	@BeforeClass
	public static void startEngine() throws Exception {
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
					cs.setFont(PDType1Font.HELVETICA_BOLD, 36);
					cs.newLineAtOffset(72, 600);
					cs.showText(text);
					cs.endText();
				}
			}
			doc.save(f);
		}
		return f;
	}

	private static String text(File f) throws Exception {
		try (PDDocument doc = PDDocument.load(f)) {
			return new PDFTextStripper().getText(doc).trim().replace("\r\n", "\n");
		}
	}

	private static String comp(String parts, String... props) {
		StringBuilder sb = new StringBuilder("<Component parts=\"" + parts + "\">");
		for (int i = 0; i + 1 < props.length; i += 2) {
			sb.append("<Property name=\"").append(props[i]).append("\">").append(props[i + 1]).append("</Property>");
		}
		return sb.append(props.length % 2 == 1 ? props[props.length - 1] : "").append("</Component>\n").toString();
	}

	private static Project project(String name, String startOutput, String... components) throws Exception {
		return FlowRunner.compile(name, FlowRunner.chain("Main", startOutput, components));
	}

	@Test
	public void pdfExtractText() throws Exception {
		File f = pdf("two.pdf", "First page", "Second page");
		Project p = project("Extract", "", comp("PDFExtractText", "From", f.getPath(), "PageSelectType", "all",
				FlowRunner.output("Record", "Page:Integer", "Text:String")));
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
		String records = "<RecordSet xmlns=\"" + ns + "\"><Record><Field name=\"Path\" type=\"String\">" + a.getPath() + "</Field></Record>"
				+ "<Record><Field name=\"Path\" type=\"String\">" + b.getPath() + "</Field></Record></RecordSet>";
		Project p = project("FileMerge", FlowRunner.output("Record", "Path:String"),
				comp("PDFFileMerge", "To", merged.getPath(), "Title", "Merged", FlowRunner.output("Record", "Path:String")));
		FlowRunner.run(p, "Main", records, null);
		assertEquals("Alpha\nBeta\nGamma", text(merged));
		try (PDDocument doc = PDDocument.load(merged)) {
			assertEquals("Merged", doc.getDocumentInformation().getTitle());
		}
	}

	@Test
	public void pdfPrintToAPostScriptPrinter() throws Exception {
		File f = pdf("print.pdf", "Printed");
		File ps = new File(dir, "printer.ps");
		// the local printer: a print service named "H10 File Printer" that hands each job to the
		// JDK's PostScript stream printer writing into a file (a stream service itself is no printer
		// the lookup lists)
		StreamPrintServiceFactory[] factories = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
				DocFlavor.SERVICE_FORMATTED.PAGEABLE, "application/postscript");
		StreamPrintService stream = factories[0].getPrintService(new FileOutputStream(ps));
		PrintService printer = (PrintService) Proxy.newProxyInstance(PrintService.class.getClassLoader(), new Class<?>[] {PrintService.class},
				(proxy, method, args) -> "getName".equals(method.getName()) ? "H10 File Printer"
						: "equals".equals(method.getName()) ? proxy == args[0] : "hashCode".equals(method.getName()) ? 1010
						: method.invoke(stream, args));
		assertTrue(PrintServiceLookup.registerService(printer));
		Project p = project("Print", "", comp("PDFPrint", "From", f.getPath(), "PageSelectType", "all", "PrinterName", printer.getName(),
				"MediaSize", "na-letter", "Scaling", "None", "Orientation", "Portrait", "Color", "Color"));
		FlowRunner.run(p, "Main", null, null);
		stream.dispose();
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
}
