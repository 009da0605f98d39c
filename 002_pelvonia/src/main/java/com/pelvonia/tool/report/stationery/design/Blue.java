/*
 * Design pattern of white text on a dark blue background, as jxl Colour constants; PatternFactory
 * returns it for PATTERN_BLUE.
 */
package com.pelvonia.tool.report.stationery.design;

import jxl.format.Colour;

public class Blue implements DesignPattern {

	/*
	 * (非 Javadoc)
	 * @see com.pelvonia.tool.report.stationery.design.DesignPattern#getBackgroundColor()
	 */
	public Colour getBackgroundColor() {
		return Colour.DARK_BLUE;
	}

	/*
	 * (非 Javadoc)
	 * @see com.pelvonia.tool.report.stationery.design.DesignPattern#getColor()
	 */
	public Colour getColor() {
		return Colour.WHITE;
	}
}
