/*
 * Holds the element and attribute name strings used to describe a line: its start and end
 * positions, its shapes, and their colour, type, direction and x/y values. The interface has
 * package access, so only this package's classes use these names.
 */
package com.pelvonia.gui.line;

interface Constants
{
	/////////////////////
	// Element Names
	/////////////////////
	public static final String E_LINE        = "Line";
	public static final String E_START_POS   = "StartPos";
	public static final String E_END_POS     = "EndPos";
	public static final String E_SHAPES      = "Shapes";
	public static final String E_SHAPE       = "Shape";

	/////////////////////
	// Attribute Names
	/////////////////////
	public static final String A_COLOR       = "color";
	public static final String A_TYPE        = "type";
	public static final String A_DIRECTION   = "direction";
	public static final String A_X           = "x";
	public static final String A_Y           = "y";
}
