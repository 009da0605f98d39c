/*
 * Converts the text setting values of stream components into the encoding names, line-feed kinds,
 * characters and numeric codes the stream classes use. Each method tolerates null, and most map
 * unrecognised text to a fixed fallback instead of throwing.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

public class FactoryHelper {
	public static final String AUTO_DETECT = "(AutoDetect)";

	/**
	 * Null, empty or "(AutoDetect)" all return null, meaning no encoding name is fixed; "EBCDIC"
	 * in any letter case becomes the Java charset name CP500, and anything else passes through
	 * unchanged.
	 */
	public static String parseEncoding(String value) {
		if (value == null || value.length() == 0) {
			return null;
		}

		if (value.equals(AUTO_DETECT)) {
			return null;
		}

		if (value.equalsIgnoreCase("EBCDIC")) {
			return "CP500";
		}

		return value;
	}

	/**
	 * Matching is exact and case-sensitive; any unlisted text, such as "crlf", returns null just
	 * like a null input.
	 */
	public static LineFeed parseLineFeed(String value) {
		if (value == null) {
			return null;
		}

		if (value.equals("(No conversion)")) {
			return LineFeed.NO_CONVERSION;
		}
		if (value.equals("(AutoDetect)")) {
			return LineFeed.AUTO_DETECT;
		}
		if (value.equals("System")) {
			return LineFeed.SYSTEM;
		}
		if (value.equals("CR+LF")) {
			return LineFeed.CRLF;
		}
		if (value.equals("CR")) {
			return LineFeed.CR;
		}
		if (value.equals("LF")) {
			return LineFeed.LF;
		}
		return null;
	}

	/**
	 * Empty input falls back to a comma, the three bracketed words map to tab, space and '\0', and
	 * other text uses only its first character, so ";;" yields ';'.
	 */
	public static char parseSeparator(String value) {
		if (value == null || value.length() == 0) {
			return ',';
		}

		if (value.equals("<tab>")) {
			return '\t';
		}
		if (value.equals("<space>")) {
			return ' ';
		}
		if (value.equals("<none>")) {
			return '\0';
		}

		return value.charAt(0);
	}

	/**
	 * '\0' stands for no quote character; otherwise the first character is used.
	 */
	public static char parseQuotedBy(String value) {
		if (value == null || value.length() == 0 || value.equals("(none)")) {
			return '\0';
		}
		return value.charAt(0);
	}

	/**
	 * Only "true" in any letter case gives true; null and every other value give false.
	 */
	public static boolean parseBoolean(String value) {
		if (value == null) {
			return false;
		}
		return value.equalsIgnoreCase("true");
	}

	/**
	 * Returns -1 for null or unknown text, so callers must check for it.
	 */
	public static int parseNodeType(String value) {
		if (value == null) {
			return -1;
		}
		if (value.equals("Element")) {
			return 1;
		}
		if (value.equals("Attribute")) {
			return 2;
		}
		return -1;
	}

	public static int parseRecordDelimiter(String value) {
		if (value == null) {
			return -1;
		}
		if (value.equals("LineFeed")) {
			return 1;
		}
		if (value.equals("RecordLength")) {
			return 2;
		}
		return -1;
	}

	/**
	 * Same -1 convention as the methods above for null or unknown text.
	 */
	public static int parseNullQuoting(String value) {
		if (value == null) {
			return -1;
		}
		if (value.equals("default")) {
			return 1;
		}
		if (value.equals("quote")) {
			return 2;
		}
		if (value.equals("none")) {
			return 3;
		}
		return -1;
	}

	/**
	 * Unlike its neighbours, unknown or missing text falls back to 0, the same code as "(none)".
	 */
	public static int parseOutputForm(String value) {
		if (value == null) {
			return 0;
		}
		if (value.equals("(none)")) {
			return 0;
		}
		if (value.equals("NormalizeWhitespace")) {
			return 1;
		}
		if (value.equals("Indent")) {
			return 2;
		}
		if (value.equals("NWS&Indent")) {
			return 3;
		}
		return 0;
	}
	
	//JSON
	public static StreamDataJSON.INDENT_TYPE parseIndentChar(String value) {
		// Null, "space2" and any unlisted text all give a two-space indent; only "<tab>" and
		// "space4" select something else.
		if (value == null) {
			return StreamDataJSON.INDENT_TYPE.SPACE2;
		}
		switch (value) {
		case "<tab>":
			return StreamDataJSON.INDENT_TYPE.TAB;
		case "space4":
			return StreamDataJSON.INDENT_TYPE.SPACE4;
		case "space2":
			return StreamDataJSON.INDENT_TYPE.SPACE2;
		default :
			//デフォルト機能を空白2桁とする
			return StreamDataJSON.INDENT_TYPE.SPACE2;
		}
	}
}
