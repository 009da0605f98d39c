/*
 * Fallback design of black text on a 25 percent gray background; PatternFactory returns it for
 * PATTERN_GRAY, unknown names and null.
 */
package com.pelvonia.tool.report.stationery.design;

import jxl.format.Colour;

public class Default implements DesignPattern {

	/*
	 * (非 Javadoc)
	 * @see com.pelvonia.tool.report.stationery.design.DesignPattern#getBackgroundColor()
	 */
	public Colour getBackgroundColor() {
		return Colour.GRAY_25;
	}

	/*
	 * (非 Javadoc)
	 * @see com.pelvonia.tool.report.stationery.design.DesignPattern#getColor()
	 */
	public Colour getColor() {
		return Colour.BLACK;
	}
}
