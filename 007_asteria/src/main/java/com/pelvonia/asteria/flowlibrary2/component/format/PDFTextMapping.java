/*
 * Turns one source text element into FlowXML "text" elements for a PDF page. The constructor reads
 * the source's attributes and a fixed set of formatting child elements. Numeric x, y, width and
 * height go into fields, and every other value goes into a PDFTextAttr obtained from and then
 * registered with the PDFMapping. setText then splits the text into lines that fit the width,
 * using that attribute, and sums their heights. appendTextElement writes either one element or one
 * element per wrapped line, placed by vertical alignment. getText and setText(Object) let callers
 * take and restore the wrapped state.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.util.StringUtil;

import java.util.ArrayList;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Abstracts TEXT elements in FlowXML.
 *
 */
class PDFTextMapping implements Cloneable {
	// FlowXMLに変換後のテキストの属性
	protected final static String _A_TEXT_X = "x";
	protected final static String _A_TEXT_Y = "y";
	protected final static String _A_TEXT_WIDTH = "width";
	protected final static String _A_TEXT_HEIGHT = "height";

	protected final static String[] REQUIRED_TEXT_ATTRIBUTES = new String[] {_A_TEXT_X, _A_TEXT_Y, _A_TEXT_WIDTH, _A_TEXT_HEIGHT};

	// FlowXMLに変換後のテキストの子要素
	private final static String ELEMENT_COLOR = "color";
	private final static String ELEMENT_BACKGROUND_COLOR = "bgcolor";
	private final static String ELEMENT_UNDERLINE = "under";
	private final static String ELEMENT_BOLD = "bold";
	private final static String ELEMENT_ITALIC = "italic";
	private final static String ELEMENT_WRAP = "wrap";
	private final static String ELEMENT_SHRINK = "shrink";

	private Element _elemText;
	private float _x;
	private float _y;
	private float _width;
	private float _height;
	private PDFTextAttr _attr;
	private WrappedText _wrappedText;
	private String _text;

	/**
	 * Holds the source text, its wrapped lines and their summed height; a height of 0 means there
	 * is no wrapped layout.
	 */
	private class WrappedText implements Cloneable {
		String text;
		ArrayList<String> arrText = new ArrayList<>();
		float height;

		public Object clone() {
			try {
				WrappedText wt = (WrappedText)super.clone();
				// A new list is made so that a copy and its original do not share the same line
				// list.
				wt.arrText = new ArrayList<String>(arrText);

				return wt;
			} catch (CloneNotSupportedException e) {
				throw new IllegalStateException();
			}
		}

		void init() {
			init(null);
		}

		void init(String text) {
			this.text = text;
			height = 0;
			arrText.clear();
		}
	}

	PDFTextMapping(
			PDFMapping mapping, PDFPageMapping page,
			Element elem) throws PDFMappingException {
		String attrName, attrValue;
		int i, length;

		Document doc = mapping.getDocument();
		_elemText = doc.createElementNS(null, "text");

		//
		// Initialize Text element
		//

		// Default text attribute
		_attr = mapping.getDefaultTextAttr(page);

		// Attributes of original text element
		NamedNodeMap attrs = elem.getAttributes();
		for(i = 0; i < attrs.getLength(); i++) {
			Attr attr = (Attr)attrs.item(i);

			attrName = attr.getName();
			attrValue = attr.getValue();

			// parseTextAttr either returns true or throws, so every accepted attribute is also
			// copied verbatim onto the template element.
			if (parseTextAttr(attrName, attrValue))
				_elemText.setAttribute(attrName, attrValue);
		}

		// Child elements of text element("color", "bold", "under", "italic", etc.)
		NodeList childNodeList = elem.getChildNodes();
		length = childNodeList.getLength();

		for(i = 0; i < length; i++) {
			Node node = childNodeList.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE)
				continue;

			// Child element name
			attrName = node.getNodeName();

			// Only these seven formatting elements are considered; any other child element is
			// skipped.
			if (!attrName.equals(ELEMENT_COLOR) &&
				!attrName.equals(ELEMENT_BACKGROUND_COLOR) &&
				!attrName.equals(ELEMENT_UNDERLINE) &&
				!attrName.equals(ELEMENT_BOLD) &&
				!attrName.equals(ELEMENT_ITALIC) &&
				!attrName.equals(ELEMENT_WRAP) &&
				!attrName.equals(ELEMENT_SHRINK))
				continue;

			attrValue = node.getTextContent();

			// An empty formatting element, such as <bold/>, is ignored, so the default value is
			// kept.
			if (!StringUtil.isEmpty(attrValue)) {
				if (parseTextAttr(attrName, attrValue))
					_elemText.setAttribute(attrName, attrValue);
			}
		}

		// _attr is replaced by whatever registTextAttr returns, after all values are parsed.
		_attr = mapping.registTextAttr(_attr);

		// This comes last because wrapping needs the final _width and _attr.
		setText(PDFMapping.getNodeText(elem));
	}

	/**
	 * Geometry names are parsed as floats, so width="12.5" sets _width to 12.5, while "abc" raises
	 * PDFMappingException code 6. Other names are passed to _attr.
	 */
	protected boolean parseTextAttr(String attrName, String attrValue) throws PDFMappingException {
		if (attrName.equals(_A_TEXT_X) ||
			attrName.equals(_A_TEXT_Y) ||
			attrName.equals(_A_TEXT_WIDTH) ||
			attrName.equals(_A_TEXT_HEIGHT)) {
			try {
				float number = Float.parseFloat(attrValue);

				if (attrName.equals(_A_TEXT_X)) {
					_x = number;
				}
				else if (attrName.equals(_A_TEXT_Y)) {
					_y = number;
				}
				else if (attrName.equals(_A_TEXT_WIDTH)) {
					_width = number;
				}
				else {
					_height = number;
				}
			} catch(NumberFormatException e) {
				throw new PDFMappingException(6, attrName, attrValue);
			}
		}
		else {
			_attr.parseTextAttr(attrName, attrValue);
		}

		return true;
	}

	/**
	 * The copy shares _elemText and _attr, but gets its own _wrappedText, so setText on a copy
	 * leaves the wrapped text of the original alone.
	 */
	public Object clone() {
		try {
			// Not clone attributes
			PDFTextMapping tm = (PDFTextMapping)super.clone();
			if (_wrappedText != null)
				tm._wrappedText = (WrappedText)_wrappedText.clone();
			return tm;
		}
		catch(CloneNotSupportedException ex) {
			throw new IllegalStateException();
		}
	}

	float getX() {
		return _x;
	}

	float getWidth() {
		return _width;
	}

	float getHeight() {
		return _height;
	}

	void setY(float y) {
		_y = y;
	}

	PDFTextAttr getTextAttr() {
		return _attr;
	}

	/**
	 * The WrappedText copy returned here is meant to be handed back to setText(Object) to restore
	 * the same lines without re-wrapping.
	 */
	Object getText() {
		//自動改行*高さ算定時のみclone
		return (_wrappedText != null && _wrappedText.height > 0)?_wrappedText.clone():_text;
	}

	float getTextHeight() {
		return (_wrappedText != null)?_wrappedText.height:0;
	}

	/**
	 * A WrappedText is installed as given, not copied. Any other value clears the wrapped lines
	 * instead of recomputing them, and a non-String becomes " " when an attribute exists.
	 */
	void setText(Object text) {
		if (text instanceof WrappedText) {
			_text = ((WrappedText)text).text;
			_wrappedText = (WrappedText)text;
		} else {
			_text = (text instanceof String)?(String)text:(_attr != null)?" ":null;
			if (_wrappedText != null)
				_wrappedText.init();
		}
	}

	void setText(String text) {
		//自動改行、改行コード処理
		_text = (text != null)?text:(_attr != null)?" ":null;

		text = _text;
		// With wrapping off and no newline, the text stays on one line and any earlier wrapped
		// lines are cleared.
		if (_text == null || _attr == null ||
				(!_attr.wrap() && text.indexOf('\n') == -1)) {
			if (_wrappedText != null)
				_wrappedText.init();
			return;
		}

		String line;
		// getWrappedText returns the leading piece that must break off, or null when the rest
		// fits; null on the first call means a single line.
		if ((line = _attr.getWrappedText(text, _width)) == null) {
			if (_wrappedText != null)
				_wrappedText.init();
			return;
		}

		if (_wrappedText == null)
			_wrappedText = new WrappedText();

		_wrappedText.init(text);

		// Each broken-off line adds font height plus 1 and is cut from the front of the text. The
		// remainder is added last with font height only, so with a font height of 10, three lines
		// give 11 + 11 + 10 = 32.
		do {
			_wrappedText.arrText.add(line);
			_wrappedText.height += _attr.getFontHeight() + 1;

			text = text.substring(line.length());
		} while((line = _attr.getWrappedText(text, _width)) != null);

		_wrappedText.arrText.add(text);
		_wrappedText.height += _attr.getFontHeight();
	}

	/**
	 * Returns null and appends nothing when there is no text.
	 */
	Element appendTextElement(Element parent) {
		if (_text == null)
			return null;

		Document doc = parent.getOwnerDocument();
		Element elemText = doc.createElementNS(null, "text");
		PDFMapping.copyElement(elemText, _elemText, false);

		// Single-line path: the attributes are only the parsed ones, plus y and an optional shrunk
		// font size.
		if (_wrappedText == null || _wrappedText.height == 0) {
			Text textNode = doc.createTextNode(_text);
			elemText.appendChild(textNode);
			elemText.setAttribute(_A_TEXT_Y, PDFTextAttr.pointsToString(_y));
			if(_attr != null && _attr.shrink()) {
				_attr.setShrunkFontSize(elemText, _text, _width);
			}
			parent.appendChild(elemText);
			return elemText;
		}

		// valign: 1 is middle, 2 is top
		int valign = _attr.verticalAlignment();
		float y = _y;
		float height = Math.max(_height, _wrappedText.height);
		float marginHeight = height - _wrappedText.height;


		// If the box is shorter than the wrapped text, y is moved. For example, with _y 100,
		// _height 20, a wrapped height of 32 and bottom alignment, y becomes 88. marginHeight is
		// then 0.
		if (_height < _wrappedText.height &&
			valign != 2) {
			if (valign == 1) {
				y = _y + _height / 2 - _wrappedText.height / 2;
			} else {
				y = _y + _height - _wrappedText.height;
			}
		}

		float h;
		float poor = _attr.getFontHeight() + 1;

		// Each line is a deep copy of the template. Leftover box height goes to the first line for
		// bottom alignment and to the last line for top alignment. For middle alignment it is
		// split in half: with a margin of 18 and a font height of 10, three lines get heights 20,
		// 11 and 19, which total 50.
		for(int i = 0; i < _wrappedText.arrText.size(); i++) {
			Element elemWrapped = (Element)elemText.cloneNode(true);
			Text textNode = doc.createTextNode(_wrappedText.arrText.get(i));

			elemWrapped.setAttribute(_A_TEXT_Y, PDFTextAttr.pointsToString(y));

			if (i == 0) {
				h = (valign == 2)?(poor):
								((valign == 1)?(poor + marginHeight/2):(poor + marginHeight));
				if (valign == 1)
					elemWrapped.setAttribute("valign", "bottom");
			} else if (i + 1 < _wrappedText.arrText.size()) {
				h = poor;
			} else {
				h = (valign == 2)?(poor - 1 + marginHeight):
							((valign == 1)?(poor - 1 + marginHeight/2):(poor - 1));
				if (valign == 1)
					elemWrapped.setAttribute("valign", "top");
			}
			elemWrapped.setAttribute(_A_TEXT_HEIGHT, PDFTextAttr.pointsToString(h));

			elemWrapped.appendChild(textNode);
			parent.appendChild(elemWrapped);
			y += h;
			height -= h;
		}

		// In the wrapped path the returned element is the template, which is not itself attached
		// to parent; only its per-line copies are.
		return elemText;
	}
}
