/*
 * Builds, from a template element, a detached "image" element in the mapping's document that keeps
 * the template's text and attributes after checking each attribute name and numeric value. A value
 * set later with setValue is written out by appendImageElement, which copies the stored element
 * under a given parent and adds the value's bytes as base64 text. clone is the shallow Object
 * copy, so clones share the stored element but each keeps its own name and value fields.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.util.mime.Encoder;
import com.pelvonia.asteria.value.Value;

import java.io.UnsupportedEncodingException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Text;

/**
 * Image Mapping for PDF Template
 */
class PDFImageMapping implements Cloneable {
	private static final String _A_IMAGE_NAME = "name";
	private static final String _A_IMAGE_FILENAME = "file";
	private static final String _A_IMAGE_FILEPATH = "path";
	
	private static final String _A_IMAGE_X = "x";
	private static final String _A_IMAGE_Y = "y";
	private static final String _A_IMAGE_WIDTH = "width";
	private static final String _A_IMAGE_HEIGHT = "height";
	
	private String _name;
	private Value _value;
	private Element _elemImage;
	
	PDFImageMapping(PDFMapping mapping, Element elem) throws PDFMappingException {
		Document doc = mapping.getDocument();
		_elemImage = doc.createElementNS(null, "image");
		String text = PDFMapping.getNodeText(elem);
		if (text != null) {
			_elemImage.appendChild(doc.createTextNode(text));
		}
		
		NamedNodeMap attrs = elem.getAttributes();
		// Each attribute either passes a check and is copied by the setAttribute at the end of the
		// loop, or stops construction with PDFMappingException code 8 naming it; for example an
		// attribute "color" or x="abc" both throw.
		for(int i=0; i<attrs.getLength(); i++) {
			Attr attr = (Attr)attrs.item(i);
			String attrName = attr.getName();
			String attrValue = attr.getValue();
			if (attrName.equals(_A_IMAGE_NAME)) {
				_name = attrValue;
			}
			else if (attrName.equals(_A_IMAGE_FILENAME) || attrName.equals(_A_IMAGE_FILEPATH)) {
				/* file and path are copied without validation */
			}
			else if (attrName.equals(_A_IMAGE_X) || attrName.equals(_A_IMAGE_Y) ||
					attrName.equals(_A_IMAGE_WIDTH) ||attrName.equals(_A_IMAGE_HEIGHT)) {
				try {
					// The parse result is discarded: it only proves the text is a float, and the
					// original string, such as "12.5", is what gets stored.
					Float.parseFloat(attrValue);
				} catch (NumberFormatException ex) {
					throw new PDFMappingException(8, attrName, attrValue);
				}
			}
			else {
				throw new PDFMappingException(8, attrName, attrValue);
			}
			_elemImage.setAttribute(attrName, attrValue);
		}
	}
	
	@Override
	public Object clone() {
		try {
			// Because the copy is shallow, setValue on a clone changes only that clone's value
			// while the template element stays shared.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException();
		}
	}
	
	String getName() {
		return _name;
	}
	
	void setValue(Value value) {
		_value = value;
	}
	
	void appendImageElement(Element parent) {
		Document doc = parent.getOwnerDocument();
		Element elemImage = doc.createElementNS(null, "image");
		// The last argument tells copyElement whether no usable value is present, in the same
		// null-or-isNull sense as the check below.
		PDFMapping.copyElement(elemImage, _elemImage, _value == null || _value.isNull());
		
		if (_value != null  && !_value.isNull()) {
			byte[] byteImage = _value.byteValue();
			try {
				// The encoder's output bytes are decoded as UTF-8 to build the text node holding
				// the image data.
				String base64Image = new String(Encoder.encode(byteImage, "base64"), "utf-8");
				Text textImage = doc.createTextNode(base64Image);
				elemImage.appendChild(textImage);
			} catch (UnsupportedEncodingException e) {
				/* Impossible case */
			}
		}
		
		parent.appendChild(elemImage);
	}
}
