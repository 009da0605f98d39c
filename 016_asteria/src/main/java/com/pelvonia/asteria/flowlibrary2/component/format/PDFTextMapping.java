/*
 * Turns one text element of the mapping into a positioned text cell and later writes it out as one
 * or more output text elements. The constructor reads x, y, width and height itself and passes
 * every other attribute to a PDFTextAttr started from the page defaults. It keeps all accepted
 * attributes on a template element, then lays out the node text with setText. setText(String)
 * splits the text into lines through PDFTextAttr.getWrappedText and totals their height in a
 * WrappedText. appendTextElement copies the template once per line and spreads spare cell height
 * by vertical alignment, while getText and setText(Object) save and restore the layout.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import java.util.ArrayList;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Text;

class PDFTextMapping implements Cloneable {
	protected static final String _A_TEXT_X = "x";
	protected static final String _A_TEXT_Y = "y";
	protected static final String _A_TEXT_WIDTH = "width";
	protected static final String _A_TEXT_HEIGHT = "height";

	protected static final String[] REQUIRED_TEXT_ATTRIBUTES = new String[] {
		_A_TEXT_X, _A_TEXT_Y, _A_TEXT_WIDTH, _A_TEXT_HEIGHT
	};

	private Element _elemText;
	private float _x;
	private float _y;
	private float _width;
	private float _height;
	private PDFTextAttr _attr;
	private WrappedText _wrappedText;
	private String _text;

	/**
	 * Line layout of one text value: the source text, its lines in order and their total height; a
	 * height of 0 means there is no wrapped layout.
	 */
	private class WrappedText implements Cloneable {
		String text;
		ArrayList arrText = new ArrayList();
		float height;

		public Object clone() {
			try {
				WrappedText wt = (WrappedText)super.clone();
				// A separate list keeps a saved copy intact when init later clears the original's
				// list.
				wt.arrText = new ArrayList(arrText);
				return wt;
			} catch (CloneNotSupportedException _e_) {
				throw new IllegalStateException();
			}
		}

		void init() {
			init(null);
		}

		void init(String text) {
			this.text = text;
			height = 0f;
			arrText.clear();
		}
	}

	PDFTextMapping(PDFMapping mapping, PDFPageMapping page, Element elem)
		throws PDFMappingException
	{
		Document doc = mapping.getDocument();
		_elemText = doc.createElementNS(null, "text");
		_attr = mapping.getDefaultTextAttr(page);

		NamedNodeMap attrs = elem.getAttributes();
		for (int i = 0; i < attrs.getLength(); ++i) {
			Attr attr = (Attr)attrs.item(i);
			String attrName = attr.getName();
			String attrValue = attr.getValue();

			// parseTextAttr either returns true or throws, so every attribute of the source
			// element reaches the template.
			if (parseTextAttr(attrName, attrValue)) {
				_elemText.setAttribute(attrName, attrValue);
			}
		}

		// _attr is replaced by whatever registTextAttr returns before setText runs, so line layout
		// uses that instance.
		_attr = mapping.registTextAttr(_attr);
		setText(PDFMapping.getNodeText(elem));
	}

	/**
	 * x, y, width and height must parse as floats, or PDFMappingException code 6 is raised; any
	 * other name goes to PDFTextAttr, which rejects unknown names.
	 */
	protected boolean parseTextAttr(String attrName, String attrValue)
		throws PDFMappingException
	{
		if (attrName.equals(_A_TEXT_X)
			|| attrName.equals(_A_TEXT_Y)
			|| attrName.equals(_A_TEXT_WIDTH)
			|| attrName.equals(_A_TEXT_HEIGHT))
		{
			try {
				float d = Float.parseFloat(attrValue);
				if (attrName.equals(_A_TEXT_X))
					_x = d;
				else if (attrName.equals(_A_TEXT_Y))
					_y = d;
				else if (attrName.equals(_A_TEXT_WIDTH))
					_width = d;
				else
					_height = d;
			} catch (NumberFormatException nfe) {
				throw new PDFMappingException(6, attrName, attrValue);
			}
		} else {
			_attr.parseTextAttr(attrName, attrValue);
		}
		return true;
	}

	/**
	 * Shallow copy: the clone shares the template element, the PDFTextAttr and the WrappedText, so
	 * setText on either one re-initialises the shared WrappedText.
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException _e_) {
			throw new IllegalStateException();
		}
	}

	float getX() { return _x; }
	float getWidth() { return _width; }
	float getHeight() { return _height; }
	void setY(float y) { _y = y; }
	PDFTextAttr getTextAttr() { return _attr; }

	/**
	 * Returns a WrappedText copy when a layout with height exists, otherwise the plain string;
	 * setText(Object) accepts either form.
	 */
	Object getText() {
		if (_wrappedText != null && _wrappedText.height > 0) {
			return _wrappedText.clone();
		} else {
			return _text;
		}
	}

	float getTextHeight() {
		return _wrappedText != null ? _wrappedText.height : 0;
	}

	/**
	 * A WrappedText is adopted as it is. Any other object clears the layout without computing new
	 * lines, and a non-String becomes " " when attributes exist.
	 */
	void setText(Object text) {
		if (text instanceof WrappedText) {
			_text = ((WrappedText)text).text;
			_wrappedText = (WrappedText)text;
		} else {
			_text = text instanceof String
				? (String)text : _attr != null ? " " : null;
			if (_wrappedText != null) {
				_wrappedText.init();
			}
		}
	}

	/**
	 * Null becomes a single space when attributes exist. A layout is built only when wrapping is
	 * on or the text holds a newline. The heights come from _fontHeight, which only
	 * PDFTextAttr.mapFont sets.
	 */
	void setText(String text) {
		_text = text != null ? text : _attr != null ? " " : null;
		text = _text;

		if (_text == null || _attr == null
			|| (!_attr.wrap() && text.indexOf('\n') == -1))
		{
			if (_wrappedText != null) {
				_wrappedText.init();
			}
			return;
		}

		String line;
		if ((line = _attr.getWrappedText(text, _width)) != null) {
			if (_wrappedText == null) {
				_wrappedText = new WrappedText();
			}
			_wrappedText.init(text);
			do {
				_wrappedText.arrText.add(line);
				_wrappedText.height += _attr.getFontHeight() + 1f;
				// Each returned line is a prefix of the remaining text, so cutting by its length
				// leaves the rest. Every line but the last adds font height plus 1, so three lines
				// at font height 10 total 32.
				text = text.substring(line.length());
			} while ((line = _attr.getWrappedText(text, _width)) != null);
			_wrappedText.arrText.add(text);
			_wrappedText.height += _attr.getFontHeight();
		} else if (_wrappedText != null) {
			_wrappedText.init();
		}

		return;
	}

	/**
	 * Returns null when there is no text. Without a layout, one element with the text, its y and,
	 * with shrink on, a reduced size is appended. With a layout, the returned element is an
	 * unattached template, and each line is appended as its own clone.
	 */
	Element appendTextElement(Element parent) {
		if (_text == null) return null;

		Document doc = parent.getOwnerDocument();
		Element elemText = doc.createElementNS(null, "text");
		PDFMapping.copyElement(elemText, _elemText, false);

		if (_wrappedText == null || _wrappedText.height == 0) {
			Text textNode = doc.createTextNode(_text);
			elemText.appendChild(textNode);
			elemText.setAttribute(_A_TEXT_Y,
				PDFTextAttr.pointsToString(_y));
			if (_attr != null && _attr.shrink()) {
				_attr.setShrunkFontSize(elemText, _text, _width);
			}
			parent.appendChild(elemText);
			return elemText;
		}

		int valign = _attr.verticalAlignment();
		float y = _y;
		float height = Math.max(_height, _wrappedText.height);
		float marginHeight = height - _wrappedText.height;

		// When the lines are taller than the cell, the block start moves: top keeps y, center
		// centres the block on the cell, and bottom ends it at the cell's bottom edge, so the
		// block may start before _y.
		if (_height < _wrappedText.height) {
			if (valign == PDFTextAttr.ALIGN_TOP)
				y += 0;
			else if (valign == PDFTextAttr.ALIGN_CENTER)
				y = _y + (_height / 2.0f) - (_wrappedText.height / 2.0f);
			else
				y = _y + _height - _wrappedText.height;
		}

		float lineHeight = _attr.getFontHeight() + 1f;
		for (int i = 0; i < _wrappedText.arrText.size(); i++) {
			Element elemWrapped = (Element)elemText.cloneNode(true);
			Text textNode = doc.createTextNode(
				(String)_wrappedText.arrText.get(i));
			elemWrapped.setAttribute(_A_TEXT_Y,
				PDFTextAttr.pointsToString(y));
			float h;
			// A layout always has at least two lines, so the first-line and last-line branches
			// never apply to the same line. Spare height goes to the first line for bottom, to the
			// last for top, and half to each for center, whose outer lines are aligned toward the
			// middle. With a cell 50 high, font height 10 and three lines, top gives 11, 11, 28;
			// center gives 20, 11, 19; bottom gives 29, 11, 10.
			if (i == 0) {
				h = lineHeight
					+ (valign == PDFTextAttr.ALIGN_TOP
					? 0 : valign == PDFTextAttr.ALIGN_CENTER
					? marginHeight / 2.0f : marginHeight);
				if (valign == PDFTextAttr.ALIGN_CENTER) {
					elemWrapped.setAttribute(PDFTextAttr._A_TEXT_VALIGN,
						PDFTextAttr._S_ALIGN_BOTTOM);
				}
			} else if (i + 1 < _wrappedText.arrText.size()) {
				h = lineHeight;
			} else {
				// The last line drops the 1 point gap that setText adds only between lines.
				h = lineHeight - 1f
					+ (valign == PDFTextAttr.ALIGN_TOP
					? marginHeight : valign == PDFTextAttr.ALIGN_CENTER
					? marginHeight / 2.0f : 0);
				if (valign == PDFTextAttr.ALIGN_CENTER) {
					elemWrapped.setAttribute(PDFTextAttr._A_TEXT_VALIGN,
						PDFTextAttr._S_ALIGN_TOP);
				}
			}
			elemWrapped.setAttribute(_A_TEXT_HEIGHT,
				PDFTextAttr.pointsToString(h));
			elemWrapped.appendChild(textNode);
			parent.appendChild(elemWrapped);
			y += h;
			height -= h;
		}

		return elemText;
	}
}
