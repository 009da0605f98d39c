/*
 * Rebuilds a Description from an XML element. Child Property elements in the configured namespace
 * set the text, font and colors, chosen by their name attribute. The element's x, y, width and
 * height attributes set the bounds, and an optional layer attribute sets the layer. Unknown names
 * are ignored, and values that fail to parse leave what new Description() already holds.
 */
package com.pelvonia.gui.description;

import com.pelvonia.asteria.util.xml.DOMUtil;

import java.awt.Color;
import java.awt.Font;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DescriptionParser implements DescriptionConstants {
	private String _nsuri;
	
	public DescriptionParser(String namespaceURI) {
		_nsuri = namespaceURI;
	}
	
	/**
	 * Matches only elements with the given local name in the configured namespace; a null
	 * namespace matches only elements with no namespace.
	 */
	private boolean isTarget(Node node, String name) {
		if (node.getNodeType() != Node.ELEMENT_NODE)
			return false;
		
		Element el = (Element)node;
		if (!el.getLocalName().equals(name))
			return false;
		
		if (_nsuri == null)
			return el.getNamespaceURI() == null;
		
		return _nsuri.equals(el.getNamespaceURI());
	}
	
	public Description parse(Element el) {
		Description desc = new Description();
		
		// Property 要素のループ
		for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (!isTarget(node, "Property"))
				continue;
			Element elProp = (Element)node;
			final String name = elProp.getAttribute("name");
			
			if (name.equals("Text")) {
				desc.setText(DOMUtil.getChildText(elProp));
			} else if (name.equals("Font")) {
				Font font = Font.decode(DOMUtil.getChildText(elProp));
				if (font != null)
					desc.setFont(font);
			} else if (name.equals("Foreground")) {
				Color c = parseColor(DOMUtil.getChildText(elProp));
				if (c != null)
					desc.setForeground(c);
			} else if (name.equals("Background")) {
				Color c = parseColor(DOMUtil.getChildText(elProp));
				if (c != null)
					desc.setBackground(c);
			}
		}

		// bounds の設定
		int x = desc.getX();
		int y = desc.getY();
		int w = desc.getWidth();
		int h = desc.getHeight();
		
		// Attributes are parsed in order, and getAttribute gives "" for a missing one. If width is
		// missing, the parsed x and y are kept while width and height stay at their defaults.
		try {
			x = Integer.parseInt(el.getAttribute("x"));
			y = Integer.parseInt(el.getAttribute("y"));
			w = Integer.parseInt(el.getAttribute("width"));
			h = Integer.parseInt(el.getAttribute("height"));
		} catch (NumberFormatException e) {}
		
		desc.setBounds(x, y, w, h);

		if (el.getAttributeNode("layer") != null)
			desc.setLayer(el.getAttribute("layer"));
		
		return desc;
	}
	
	private Color parseColor(String str) {
		try {
			// Parsing as a long and narrowing to int accepts eight-digit ARGB hex such as
			// "ff00ff00", which Integer.parseInt would reject. The true flag keeps the top byte as
			// alpha.
			return new Color((int)Long.parseLong(str, 16), true);
		} catch (NumberFormatException e) {}
		return null;
	}
}
