/*
 * Writes a Description as a Description element with Property children. By default it uses the
 * prefix and namespace of the document's root element. Font and colors are written only when they
 * differ from Description's defaults, and text only when non-empty. Bounds are always written as
 * attributes, and layer only when it is set, matching what DescriptionParser reads back.
 */
package com.pelvonia.gui.description;

import com.pelvonia.asteria.util.xml.DOMUtil;

import java.awt.Color;
import java.awt.Font;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DescriptionSerializer implements DescriptionConstants {
	private Document _doc;
	private String _prefix;
	private String _nsuri;
	
	private Font _defaultFont = Description.DEFAULT_FONT;
	private Color _defaultForeground = Description.DEFAULT_FOREGROUND;
	private Color _defaultBackground = Description.DEFAULT_BACKGROUND;
	
	public DescriptionSerializer(Document doc) {
		this(doc, doc.getDocumentElement().getPrefix(), doc.getDocumentElement().getNamespaceURI());
	}
	
	public DescriptionSerializer(Document doc, String prefix, String nsuri) {
		_doc = doc;
		_prefix = prefix;
		_nsuri = nsuri;
	}
	
	private Element createElement(String name) {
		// With no prefix the element name stays unqualified, though it is still created in _nsuri.
		if (_prefix != null) {
			name = _prefix + ":" + name;
		}
		
		return _doc.createElementNS(_nsuri, name);
	}
	
	private Element createPropertyElement(String name) {
		Element ret = createElement("Property");
		ret.setAttribute("name", name);
		return ret;
	}
	
	/**
	 * Description を XML 要素にシリアライズしたものを返す。
	 * 
	 * @param desc シリアライズ対象の {@link Description} オブジェクト
	 * @return Description オブジェクトのシリアライズ (XML 要素)
	 */
	public Element serialize(Description desc) {
		Element ret = createElement("Description");
		
		// TODO 個別の Element 作成処理のメソッド化
		// Font のシリアライズ
		Font font = desc.getFont();
		if (!font.equals(_defaultFont)) {
			Element el = createPropertyElement("Font");
			StringBuffer buf = new StringBuffer();
			buf.append(font.getFamily()).append('-');

			if (font.isBold() && font.isItalic()) {
				buf.append("BOLDITALIC");
			} else if (font.isBold()) {
				buf.append("BOLD");
			} else if (font.isItalic()) {
				buf.append("ITALIC");
			}
			
			// Same "family-STYLE-size" form as DescriptionEditable builds, for example
			// "Serif-ITALIC-14" or "Serif--14" for a plain font; the parser reads it back with
			// Font.decode.
			buf.append('-').append(Integer.toString(font.getSize()));
			
			DOMUtil.setChildText(el, buf.toString());
			ret.appendChild(el);
		}
		
		// Color 系 Property のシリアライズ
		if (!desc.getForeground().equals(_defaultForeground)) {
			ret.appendChild(processColor("Foreground", desc.getForeground()));
		}
		if (!desc.getBackground().equals(_defaultBackground)) {
			ret.appendChild(processColor("Background", desc.getBackground()));
		}
		
		// Text のシリアライズ
		String msg = desc.getText();
		// Null or empty text writes no Text property.
		if ((msg != null) && (msg.length() > 0)) {
			Element el = createPropertyElement("Text");
			DOMUtil.setChildText(el, msg);
			ret.appendChild(el);
		}

		// bounds のシリアライズ
		ret.setAttribute("x", Integer.toString(desc.getX()));
		ret.setAttribute("y", Integer.toString(desc.getY()));
		ret.setAttribute("width", Integer.toString(desc.getWidth()));
		ret.setAttribute("height", Integer.toString(desc.getHeight()));
		
		// Without a layer no attribute is written, and the parser calls setLayer only when the
		// attribute exists.
		if (desc.getLayer() != null)
			ret.setAttribute("layer", desc.getLayer());
		
		return ret;
	}
	
	private Element processColor(String name, Color c) {
		Element ret = createPropertyElement(name);
		// getRGB packs alpha into the top byte, so opaque red becomes "ffff0000". toHexString
		// drops leading zeros: a fully transparent red becomes "ff0000", which parseColor reads
		// back as alpha 0.
		DOMUtil.setChildText(ret, Integer.toHexString(c.getRGB()));
		return ret;
	}
}
