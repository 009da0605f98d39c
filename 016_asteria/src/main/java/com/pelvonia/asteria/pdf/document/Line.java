/*
 * One straight segment from (xstart, ystart) to (xend, yend) with a pen size, a pen style and a
 * color. The constructor parses all seven from one line element.
 */
package com.pelvonia.asteria.pdf.document;

import org.w3c.dom.Element;

public class Line {

	private float xStart;
	
	private float yStart;
	
	private float xEnd;
	
	private float yEnd;
	
	private PenSize penSize;
	
	private PenStyle penStyle;
	
	private Color color;
	
	private static final String XSTART_ATTR = "xstart";
	private static final String YSTART_ATTR = "ystart";
	private static final String XEND_ATTR = "xend";
	private static final String YEND_ATTR = "yend";
	private static final String PENSIZE_ATTR = "pensize";
	private static final String PENSTYLE_ATTR = "penstyle";
	private static final String COLOR_ATTR = "color";
	
	static final String TAG = "line";

	Line(Element elem) throws ParsingException {
		xStart = ParseHelper.getNumber(elem, XSTART_ATTR);
		yStart = ParseHelper.getNumber(elem, YSTART_ATTR);
		xEnd = ParseHelper.getNumber(elem, XEND_ATTR);
		yEnd = ParseHelper.getNumber(elem, YEND_ATTR);
		// The default values are the tags of HAIRLINE and CONTINUOUS, so fromTag maps them back to
		// those constants. A given value that matches no registered tag makes the field null.
		penSize = PenSize.fromTag(ParseHelper.getString(elem, PENSIZE_ATTR, PenSize.HAIRLINE.toString()));
		penStyle = PenStyle.fromTag(ParseHelper.getString(elem, PENSTYLE_ATTR, PenStyle.CONTINUOUS.toString()));
		// The fallback color 0 equals Color.black's value but is a new instance, so compare colors
		// with compareTo or getSpec, not ==.
		color = new Color(ParseHelper.getColor(elem, COLOR_ATTR, 0));
	}

	/**
	 * @return Returns the color.
	 */
	public Color getColor() {
		return color;
	}

	/**
	 * @return Returns the penSize.
	 */
	public PenSize getPenSize() {
		return penSize;
	}

	/**
	 * @return Returns the penStyle.
	 */
	public PenStyle getPenStyle() {
		return penStyle;
	}

	/**
	 * @return Returns the xEnd.
	 */
	public float getxEnd() {
		return xEnd;
	}

	/**
	 * @return Returns the xStart.
	 */
	public float getxStart() {
		return xStart;
	}

	/**
	 * @return Returns the yEnd.
	 */
	public float getyEnd() {
		return yEnd;
	}

	/**
	 * @return Returns the yStart.
	 */
	public float getyStart() {
		return yStart;
	}

}
