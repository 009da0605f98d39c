/*
 * Stand-in for com.extentech.formats.XLS.Font of ExtenXLS (Extentech), a commercial Excel library
 * that no public registry serves. Only the members the project calls are present: the colour
 * FormatHandle reads from an Apache POI font.
 */
package com.extentech.formats.XLS;

public class Font {

	private int fontColor;

	public Font(int fontColor) {
		this.fontColor = fontColor;
	}

	public int getFontColor() {
		return fontColor;
	}
}
