package com.pelvonia.tool.report.stationery.markup;

import org.jdom2.Element;

public abstract class MarkupTextNode extends MarkupNode {
	/**
	 * Null means the element gets no text content; an empty string still sets empty text.
	 */
	private String text = null;
	
	/**
	 * Constructor
	 * 
	 * @param nm
	 */
	public MarkupTextNode(String nm) {
		this(nm,null);
	}

	/**
	 * Constructor
	 * 
	 * @param nm
	 * @param text
	 */
	public MarkupTextNode(String nm , String text) {
		super(nm);
		this.text = text;
	}
	
	/**
	 * 本文を設定します
	 * 
	 * @param t
	 */
	public void setText(String t) {
		text = t;
	}

	/**
	 * 本文を返却します
	 * 
	 * @return
	 */
	public String getText() {
		return text;
	}
	
	/*
	 * (非 Javadoc)
	 * @see com.pelvonia.tool.report.stationery.markup.MarkupNode#toElement()
	 */
	public Element toElement() {
		Element el =  super.toElement();
		if(text != null) {
			// JDOM setText replaces all content, so a text node with non-null text serializes
			// without any child elements.
			el.setText(text);
		}
		return el;
	}
}
