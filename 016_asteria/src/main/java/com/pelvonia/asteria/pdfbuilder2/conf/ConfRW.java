package com.pelvonia.asteria.pdfbuilder2.conf;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the font roots from the PDF configuration file (aspdf.xconf): a PDFConfiguration root
 * element with FontRoot children whose path attribute names a font directory.
 */
public class ConfRW {

	private static final String ROOT_ELEMENT = "PDFConfiguration";
	private static final String FONT_ROOT_ELEMENT = "FontRoot";
	private static final String PATH_ATTR = "path";

	private String fileName;
	private ArrayList fontRootPaths = new ArrayList();

	public ConfRW(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Reads the file. Font roots with an empty path are skipped.
	 * @return false when the file is missing, unreadable or has another root element
	 */
	public boolean read() {
		fontRootPaths.clear();
		File f = new File(fileName);
		if (!f.isFile()) {
			return false;
		}
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Document doc = dbf.newDocumentBuilder().parse(f);
			Element root = doc.getDocumentElement();
			if (!ROOT_ELEMENT.equals(root.getLocalName())) {
				return false;
			}
			NodeList children = root.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				Node child = children.item(i);
				if (child.getNodeType() == Node.ELEMENT_NODE && FONT_ROOT_ELEMENT.equals(child.getLocalName())) {
					String path = ((Element) child).getAttribute(PATH_ATTR);
					if (path != null && path.length() > 0) {
						fontRootPaths.add(path);
					}
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * @return the font root paths found by the last read, in file order
	 */
	public ArrayList getFontRootPaths() {
		return fontRootPaths;
	}
}
