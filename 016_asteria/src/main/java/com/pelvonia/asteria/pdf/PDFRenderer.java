package com.pelvonia.asteria.pdf;

import com.pelvonia.asteria.log.ILogger;
import com.pelvonia.asteria.pdf.document.HeaderOrFooter;
import com.pelvonia.asteria.pdf.document.HeadersAndFooters;
import com.pelvonia.asteria.pdf.document.Image;
import com.pelvonia.asteria.pdf.document.Images;
import com.pelvonia.asteria.pdf.document.Line;
import com.pelvonia.asteria.pdf.document.Page;
import com.pelvonia.asteria.pdf.document.ParsingException;
import com.pelvonia.asteria.pdf.document.Text;
import com.pelvonia.asteria.pdf.engine.EngineException;
import com.pelvonia.asteria.pdf.engine.IiTextRenderingEngine;
import com.pelvonia.asteria.pdf.engine.PDFBoxRenderingEngine;
import com.pelvonia.asteria.pdf.engine.PDFRenderingEngine;
import com.pelvonia.asteria.pdf.font.FontMapper;
import com.pelvonia.asteria.pdf.font.pdfbox.PDFBoxFontMapper;
import com.pelvonia.asteria.usutils.xml.XmlUtility;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Iterator;

import org.w3c.dom.Document;

/**
 * Class to render an Asteria PDF report document
 */
public class PDFRenderer {

	/**
	 * Generates a PDF rendition of a report
	 * @param document the report document
	 * @param out stream to write the PDF rendering to
	 * @param xconfDir directory holding the xconf font configuration
	 * @param logger a logger passed to the rendering engine
	 * @throws PDFRenderingException if the document cannot be parsed or rendered
	 */
	public static void render(Document document, OutputStream out, String xconfDir, ILogger logger) throws PDFRenderingException {
		render(document, out, xconfDir, logger, false);
	}

	/**
	 * Like render(Document, OutputStream, String, ILogger), drawing with PDFBox and its font
	 * mapper when usePdfBox is true, otherwise with iText.
	 */
	private static void render(Document document, OutputStream out, String xconfDir, ILogger logger, boolean usePdfBox) throws PDFRenderingException {
		
		// Parse into the report model first, so a malformed document fails before any font setup
		// or output is written.
		com.pelvonia.asteria.pdf.document.Document doc = null;
		try {
			doc = new com.pelvonia.asteria.pdf.document.Document(document.getDocumentElement());
		} catch (ParsingException e) {
			// Only the parser's message is kept; the ParsingException itself is not chained.
			throw new PDFRenderingException(e.getMessage());
		}
		
		try {
			// The font directory is set statically before the engine is built; the shorter
			// overloads pass null here.
			PDFRenderingEngine engine;
			if (usePdfBox) {
				PDFBoxFontMapper.setXconfDirectory(xconfDir);
				engine = new PDFBoxRenderingEngine(out, logger);
			} else {
				FontMapper.setXconfDirectory(xconfDir);
				engine = new IiTextRenderingEngine(out, logger);
			}
			engine.beginDocument(doc);
			// Pages are numbered from 1: the count goes up before any header or footer on that
			// page is drawn.
			int pageNum = 0;
			for (Iterator pageiter=doc.getPages().iterator(); pageiter.hasNext();) {
				Page page = (Page)pageiter.next();
				pageNum += 1;
				// Each page is drawn in a fixed order: headers and footers, then images, then body
				// texts, then body lines.
				engine.beginPage(page);
				HeadersAndFooters hfs = page.getHeadersAndFooters();
				// Headers/footers and images are optional per page and are skipped when absent.
				if (hfs != null) {
					for (Iterator hfiter=hfs.getHeadersAndFooters().iterator(); hfiter.hasNext();) {
						HeaderOrFooter hf = (HeaderOrFooter) hfiter.next();
						// The total passed is the number of parsed pages, not the page's
						// totalPages attribute.
						engine.renderHeaderOrFooter(hf, pageNum, doc.getPages().size());
					}
				}
				Images images = page.getImages();
				if (images != null) {
					for (Iterator imageiter=images.getImages().iterator(); imageiter.hasNext();) {
						Image image = (Image) imageiter.next();
						engine.renderImage(image);
					}
				}
				for (Iterator textiter=page.getBody().getTexts().iterator(); textiter.hasNext();) {
					Text text = (Text) textiter.next();
					engine.renderText(text);
				}
				for (Iterator liniter=page.getBody().getLines().iterator(); liniter.hasNext();) {
					Line line = (Line) liniter.next();
					engine.renderLine(line);
				}
				engine.endPage();
			}
			engine.endDocument();
			
		} catch (EngineException e) {
			throw new PDFRenderingException(e);
		}
		
	}
	
	/**
	 * Uses no xconf directory and no logger.
	 */
	public static void render(Document document, OutputStream out) throws PDFRenderingException {
		render(document, out, null, null);		
	}

	/**
	 * Uses no xconf directory and no logger; usePdfBox selects the PDFBox engine.
	 */
	public static void render(Document document, OutputStream out, boolean usePdfBox) throws PDFRenderingException {
		render(document, out, null, null, usePdfBox);
	}

	/**
	 * Uses no xconf directory.
	 */
	public static void render(Document document, OutputStream out, ILogger logger) throws PDFRenderingException {
		render(document, out, null, logger);		
	}


	/**
	 * Arguments: input XML path (read as UTF-8), output PDF path, xconf directory. Failures are
	 * only printed.
	 */
	public static void main(String[] args) {
		try {
			Document doc = XmlUtility.readXmlFromFile(args[0], "utf-8", false);
			OutputStream out = new FileOutputStream(args[1]);
			String xconf = args[2];
			render(doc, out, xconf, null);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}



}
