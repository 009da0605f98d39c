/*
 * Property whose value is a DOM Document. A document arrives as an object, as text parsed by
 * DOMUtil, from an XML element through assign or setup, or from a file. Each of these paths goes
 * through setValue, which applies optional whitespace normalization. Comparison and difference
 * both work on the serialized text.
 */
package com.pelvonia.gui.property;

import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.util.xml.XMLWriter;
import com.pelvonia.gui.diff.Difference;
import com.pelvonia.gui.util.MetaData;
import com.pelvonia.ipex.stream.OutputStreamByFile;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLDocumentProperty extends AbstractProperty implements MetaData {
	public static final String PROPERTY_TYPE = "xml";

	public String getType() {
		return PROPERTY_TYPE;
	}

	/**
	 * Off by default; setup reads it from a normalizeWhitespace attribute.
	 */
	private boolean _bNormalizeWhitespace = false;

	public XMLDocumentProperty(PropertyHolder owner, String name) {
		super(owner, name);
	}

	public XMLDocumentProperty(String name) {
		super(name);
	}

	/**
	 * normalizeWhitespace 여부. @see DOMUtil#normalizeWhitespace(Document)
	 */
	public boolean isNormalizeWhitespace() {
		return _bNormalizeWhitespace;
	}

	public void setNormalizeWhitespace(boolean normalizeWhitespace) {
		_bNormalizeWhitespace = normalizeWhitespace;
	}

	public UndoableEdit setValue(Object value, boolean canUndo)
			throws PropertyException {
		Document doc;
		try {
			// A value that is not a Document, such as a String, fails the cast and is rethrown as
			// PropertyException.
			doc = (Document) value;
			if (doc != null && _bNormalizeWhitespace) {
				DOMUtil.normalizeWhitespace(doc);
			}
			return doSetValue(doc, canUndo);
		} catch (ClassCastException e) {
			throw new PropertyException(e);
		}
	}

	public UndoableEdit setValueAsString(String value, boolean canUndo)
			throws PropertyException {
		Document doc = null;
		// A null string clears the value; any other string must parse, and parse errors are
		// wrapped in PropertyException.
		if (value != null) {
			try {
				doc = DOMUtil.newInstance().parse(
						new StringReader(value));
			} catch (IOException e) {
				throw new PropertyException(e);
			} catch (ProcessorException e) {
				throw new PropertyException(e);
			}
		}
		return setValue(doc, canUndo);
	}

	public Document getDocument() {
		return (Document) getValue();
	}

	public String getValueAsString() {
		Document doc = getDocument();
		if (doc == null) {
			return null;
		} else {
			return DOMUtil.getAsString(doc);
		}
	}

	protected void doClone(AbstractProperty prop) {
		Document doc = getDocument();
		if (doc != null) {
			// Each top-level node is imported into a new document, so the clone shares no DOM
			// nodes with this property; the copy is set without undo.
			Document doc2 = DOMUtil.newInstance().createDocument();
			for (Node node = doc.getFirstChild(); node != null; node = node
					.getNextSibling()) {
				doc2.appendChild(doc2.importNode(node, true));
			}
			try {
				prop.setValue(doc2, false);
			} catch (PropertyException e) {
				throw new IllegalStateException();
			}
		}
	}

	public void assign(Element el) {
		Document doc = null;
		Element root = null;
		// The first element child becomes the root of a new document; with no element child, the
		// value is set to null.
		for (Node node = el.getFirstChild(); node != null; node = node
				.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				root = (Element) node;
				break;
			}
		}
		if (root != null) {
			doc = DOMUtil.newInstance().createDocument();
			doc.appendChild(doc.importNode(root, true));
		}
		try {
			setValue(doc, false);
		} catch (PropertyException e) {
			throw new IllegalStateException();
		}
	}

    public void assignTo(Element el) {
        el.setAttribute("name", getName());

		Document doc = getDocument();
		if (doc != null) {
			Element root = doc.getDocumentElement();
            // The root is imported, so el receives a copy and the stored document stays unchanged.
            el.appendChild(el.getOwnerDocument().importNode(root, true));
		}
	}

    public void setup(Element el) {
        // Boolean.valueOf returns true only for "true" in any case, so a missing attribute turns
        // normalization off. The flag is set before the template is applied, so the template is
        // normalized too.
        setNormalizeWhitespace(Boolean.valueOf(el.getAttribute("normalizeWhitespace")).booleanValue());

        Element template = DOMUtil.getChildNS(el, el.getNamespaceURI(), "Template");
        if (template == null)
            return;

        Element root = null;
        for (Node node = template.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                root = (Element) node;
                break;
            }
        }

        if (root != null) {
            Document doc = DOMUtil.newInstance().createDocument();
            doc.appendChild(doc.importNode(root, true));
            try {
                setValue(doc, false);
            } catch (PropertyException e) {
                // ignored
            }
        }
    }

	public void saveToFile(File f, boolean bIndent) throws IOException {
		Document doc = getDocument();
		// With no document, no stream is opened and nothing is written.
		if (doc == null) {
			return;
		}

		OutputStreamByFile os = new OutputStreamByFile(f);
		try {
			XMLWriter writer = new XMLWriter(os);
			writer.setIndent(bIndent);
			writer.write(doc);
		} finally {
			// Closed in finally, so the file is released even when writing fails.
			os.close();
		}
	}

	public UndoableEdit loadFromFile(File f) throws IOException {
		try {
			Document doc = DOMUtil.newInstance().parse(f);
			// Set with undo on, so the returned edit can restore the previous document; parse
			// errors surface as IOException.
			return setValue(doc, true);
		} catch (ProcessorException e) {
			throw new IOException(e.toString());
		} catch (PropertyException e) {
			throw new IllegalStateException();
		}
	}

	/**
	 * <b>single property implementation</b> XML Document 값(Dom Tree)의
	 * XMLString 표현이 같은 지 확인한다.
	 */
	public boolean valueEquals(Property prop) {
		// Two documents are equal when they serialize to the same text; two null values are also
		// equal.
		Object v1 = getValueAsString();
		Object v2 = prop.getValueAsString();
		if (v1 == null) {
			return (v2 == null);
		} else if (v2 == null) {
			return false;
		}
		return v1.equals(v2);
	}

	protected Difference doGetDifference(Property prop) {
		Document d1 = getDocument();
		Document d2 = (Document)prop.getValue();
		String v1 = (d1==null) ? null : DOMUtil.getAsString(d1, true);
		String v2 = (d2==null) ? null : DOMUtil.getAsString(d2, true);
		// Builds a difference holding both serialized texts.
		Difference diff = new Difference(this, getDisplayName(), 3);
		diff.setOldValue(v1);
		diff.setNewValue(v2);
		return diff;
	}
}
