/*
 * Renders a DOM Document to PDF. The document is first converted to the package's document model,
 * then the PDFBox engine draws each page between beginPage and endPage, inside beginDocument and
 * endDocument. Within a page it renders headers and footers, then images, then texts, then lines.
 * The shorter overloads pass null for the xconf directory and, except one, the logger. main turns
 * a JSON file into a preview render document and renders it to a file.
 */
package com.pelvonia.asteria.pdf;

import com.pelvonia.asteria.flowlibrary2.component.format.PDFJsonUtil;
import com.pelvonia.asteria.flowlibrary2.component.format.PDFMappingProperty;
import com.pelvonia.asteria.flowlibrary2.component.format.PDFOutputComponent2;
import com.pelvonia.asteria.flowlibrary2.stream.util.JsonConvertException;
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
import com.pelvonia.asteria.pdf.engine.PDFBoxRenderingEngine;
import com.pelvonia.asteria.pdf.engine.PDFRenderingEngine;
import com.pelvonia.asteria.pdf.font.pdfbox.PDFBoxFontMapper;
import com.pelvonia.asteria.usutils.xml.XmlUtility;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PDFRenderer
{
	/**
	 * Document 객체를 이용해 출력대상 OutputStream에 PDF로 랜더링한다.
	 * @param document
	 * @param output
	 */
	public static void render(Document document, OutputStream output, String xconfDirectory, ILogger logger) throws PDFRenderingException
	{
		// A ParsingException becomes a PDFRenderingException that keeps only its message.
		com.pelvonia.asteria.pdf.document.Document doc = null;
		try {
			doc = new com.pelvonia.asteria.pdf.document.Document(document.getDocumentElement());
		} catch (ParsingException e) {
			throw new PDFRenderingException(e.getMessage());
		}
		
		try {
			// The font mapper's xconf directory is set statically on every call, including null
			// from the overloads.
			PDFBoxFontMapper.setXconfDirectory(xconfDirectory);
			PDFRenderingEngine engine = new PDFBoxRenderingEngine(output, logger);
			engine.beginDocument(doc);
			// Page numbers start at 1 because the counter is incremented before drawing. On the
			// third of five pages, headers and footers receive 3 and 5.
			int pageNum = 0;
			for (Iterator<Page> pageIter = doc.getPages().iterator(); pageIter.hasNext(); ) {
				Page page = pageIter.next();
				++pageNum;
	
				engine.beginPage(page);
				HeadersAndFooters hfs = page.getHeadersAndFooters();
				if (hfs != null) {
					for (Iterator<HeaderOrFooter> hfIter = hfs.getHeadersAndFooters().iterator(); hfIter.hasNext();) {
						HeaderOrFooter hf = hfIter.next();
						engine.renderHeaderOrFooter(hf, pageNum, doc.getPages().size());
					}
				}
				
				Images images = page.getImages();
				if (images != null) {		
					for (Iterator<Image> imageIter = images.getImages().iterator(); imageIter.hasNext();) {
						Image image = imageIter.next();
						// Images whose data array is empty are skipped.
						if (image.getData().length != 0)
							engine.renderImage(image);
					}
				}
	
				for (Iterator<Text> textIter = page.getBody().getTexts().iterator(); textIter.hasNext(); ) {
					Text text = textIter.next();
					engine.renderText(text);
				}
				
				for (Iterator<Line> lineIter = page.getBody().getLines().iterator(); lineIter.hasNext(); ) {
					Line line = lineIter.next();
					engine.renderLine(line);
				}
				
				engine.endPage();
			}
			engine.endDocument();
		} catch (EngineException e) {
			// The wrapped engine exception supplies the message through
			// PDFRenderingException.getMessage.
			throw new PDFRenderingException(e);
		}
	}
	
	public static void render(Document document, OutputStream output, boolean usePdfBox) throws PDFRenderingException
	{
		render(document, output, null, null);
	}

	public static void render(Document document, OutputStream output) throws PDFRenderingException
	{
		// No xconf directory and no logger.
		render(document, output, null, null);
	}

	public static void render(Document document, OutputStream output, ILogger logger) throws PDFRenderingException
	{
		// Passes only the logger and no xconf directory.
		render(document, output, null, logger);
	}
	
	/**
	 * Writes the document element as UTF-8 XML text. An IOException is printed and not rethrown.
	 */
	public static void toFile(String filePath, Document doc) {
		try {
			String data = XmlUtility.writeXmlToString(doc.getDocumentElement(), "UTF-8", true, false);
			Path path = Paths.get(filePath);
			Files.write(path, data.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 다음 인자가 필요함
	 * Json파일 경로, 출력될 pdf파일 경로, xconf가 존재하는 경로 
	 * @param args
	 */
	public static void main(String[] args) {
		try {
			String json = null;
			// Try-with-resources closes the input once the whole file has been read as UTF-8.
			try (InputStream is = new FileInputStream(args[0])) {
				json = IOUtils.toString(is, "UTF-8");
			}
			
			Document doc = convertJsonToXml(json);
			
			String xconfLocation = args[2];
			PDFBoxFontMapper.setXconfDirectory(xconfLocation);
			PDFMappingProperty prop = new PDFMappingProperty("PCF");
			
			// importNode deep-copies the converted element into the new document. A DOM node from
			// another document cannot be appended directly.
			Document newDoc = createEmptyDocument();
            Element root = newDoc.createElement("root");
            newDoc.appendChild(root);
            Element documentElement = doc.getDocumentElement();
            Node viewtemplateElement = newDoc.importNode(documentElement, true);
            root.appendChild(viewtemplateElement);
			// The preview mapping is built from the new root, which now holds the converted
			// template.
			prop.setMappingForPreview(root);
			
			PDFOutputComponent2 component = new PDFOutputComponent2();
			Document rendererDocument = component.createPreviewPCFDocument(prop);
			
			OutputStream output = new FileOutputStream(args[1]);
			PDFRenderer.render(rendererDocument, output, xconfLocation, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses default DocumentBuilderFactory settings to create an empty DOM document.
	 */
	private static Document createEmptyDocument() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        return builder.newDocument();
	}
	
	/**
	 * Malformed JSON throws an unchecked JSONException from the JSONObject constructor. A
	 * JsonConvertException is printed and yields null.
	 */
	private static Document convertJsonToXml(String json) {
		JSONObject jsonObject = new JSONObject(json);
		try {
			return PDFJsonUtil.convertJsonToXml(jsonObject);
		} catch (JsonConvertException e) {
			e.printStackTrace();
			return null;
		}
	}
}
