/*
 * One header or footer entry, holding its location, its slot type and its text content, all read
 * from a single element at construction.
 */
package com.pelvonia.asteria.pdf.document;

import com.pelvonia.asteria.usutils.xml.XmlUtility;

import org.w3c.dom.Element;

public class HeaderOrFooter {

	private String text;
	private Location location;
	private HeaderFooterType type;
	
	private static final String TYPE_ATTR = "type";

	static final String TAG = "text";

	HeaderOrFooter(Element elem) {
		location= ParseHelper.getLocation(elem);
		// A type value that matches none of the six registered tags leaves type null.
		type = HeaderFooterType.fromTag(ParseHelper.getString(elem, TYPE_ATTR));
		text = XmlUtility.getNodeText(elem);
	}

	public Location getLocation() {
		return location;
	}
	
	public String getText() {
		return text;
	}

	/**
	 * @return Returns the type.
	 */
	public HeaderFooterType getType() {
		return type;
	}
	
	/**
	 * True only for the three header slots; footer slots and a null type both give false.
	 */
	public boolean isHeader() {
		return (type == HeaderFooterType.HLEFT) ||
		(type == HeaderFooterType.HCENTER) ||
		(type == HeaderFooterType.HRIGHT);
	}
}
