package com.pelvonia.asteria.pdf.document;

import org.w3c.dom.Element;

/**
 * Reads typed attribute values from the report XML. An absent or empty attribute counts as
 * missing and gives the default; a value that is present but malformed is a parse error.
 */
class ParseHelper {

	private static final String X_ATTR = "x";
	private static final String Y_ATTR = "y";
	private static final String WIDTH_ATTR = "width";
	private static final String HEIGHT_ATTR = "height";

	private ParseHelper() {
	}

	/**
	 * Returns null when the attribute is absent or empty.
	 */
	static String getString(Element elem, String attr) {
		return getString(elem, attr, null);
	}

	static String getString(Element elem, String attr, String defaultValue) {
		String value = elem.getAttribute(attr);
		if ((value == null) || (value.length() == 0)) {
			return defaultValue;
		}
		return value;
	}

	/**
	 * A missing number is 0.
	 */
	static float getNumber(Element elem, String attr) throws ParsingException {
		String value = getString(elem, attr);
		if (value == null) {
			return 0F;
		}
		try {
			return Float.parseFloat(value.trim());
		} catch (NumberFormatException e) {
			throw new ParsingException("Attribute " + attr + " of " + elem.getLocalName() + " is not a number: " + value);
		}
	}

	static int getInt(Element elem, String attr, int defaultValue) throws ParsingException {
		String value = getString(elem, attr);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new ParsingException("Attribute " + attr + " of " + elem.getLocalName() + " is not an integer: " + value);
		}
	}

	static long getLong(Element elem, String attr, long defaultValue) throws ParsingException {
		String value = getString(elem, attr);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			throw new ParsingException("Attribute " + attr + " of " + elem.getLocalName() + " is not an integer: " + value);
		}
	}

	/**
	 * True only for "true" in any letter case; a missing attribute is false.
	 */
	static boolean getBoolean(Element elem, String attr) {
		return getBoolean(elem, attr, false);
	}

	static boolean getBoolean(Element elem, String attr, boolean defaultValue) {
		String value = getString(elem, attr);
		if (value == null) {
			return defaultValue;
		}
		return Boolean.valueOf(value.trim()).booleanValue();
	}

	/**
	 * Colours are written as '#' and hex digits, e.g. "#FF0000", and returned as packed RGB.
	 */
	static int getColor(Element elem, String attr, int defaultValue) throws ParsingException {
		String value = getString(elem, attr);
		if (value == null) {
			return defaultValue;
		}
		value = value.trim();
		if (value.startsWith("#")) {
			value = value.substring(1);
		}
		try {
			return Integer.parseInt(value, 16) & 0xFFFFFF;
		} catch (NumberFormatException e) {
			throw new ParsingException("Attribute " + attr + " of " + elem.getLocalName() + " is not a colour: " + value);
		}
	}

	/**
	 * The x and y attributes; a missing or malformed coordinate is 0.
	 */
	static Location getLocation(Element elem) {
		return new Location(getLenientNumber(elem, X_ATTR), getLenientNumber(elem, Y_ATTR));
	}

	/**
	 * The x, y, width and height attributes.
	 */
	static Container getContainer(Element elem) throws ParsingException {
		Location location = new Location(getNumber(elem, X_ATTR), getNumber(elem, Y_ATTR));
		return new Container(location, getNumber(elem, WIDTH_ATTR), getNumber(elem, HEIGHT_ATTR));
	}

	private static float getLenientNumber(Element elem, String attr) {
		try {
			return getNumber(elem, attr);
		} catch (ParsingException e) {
			return 0F;
		}
	}
}
