/*
 * Shared string constants for the flow builder: configuration file names, hint identifiers, names
 * for the application's views, and the list of text encodings it offers. Everything is static, so
 * callers read the values directly without creating an instance.
 */
package com.pelvonia.asteria.flowbuilder2;

import com.pelvonia.asteria.flowbuilder2.resource.UI;

public class AppConstants {

	/**
	 * These first five fields are not final, so code can reassign them at runtime and every later
	 * reader sees the new value; the fields from the license string onward are final.
	 */
	public static String APPLICATION_NAME = UI.APPLICATION_NAME;
	public static String APPCONF_FILENAME = "flowbuilder.xconf";
	public static String USERCONF_FILENAME = "flowbuilder2.xconf";
	public static String MENU_FILENAME = "MenuDefine.xconf";
	public static String PALETTE_FILENAME = "PaletteDefine.xconf";
	public static final String STANDARD_LICENSE_STRING = "plan-standard";
	public static final String HINT_DEFINE_FILENAME = "HintDefine.xconf";

	/**
	 * Identifiers for hints, presumably looked up in the file named by HINT_DEFINE_FILENAME.
	 */
	public static final String HINT_ID_FILE_OPEN_NO_LICENSE = "fileOpenNoLicense";
	public static final String HINT_ID_HTTP_EXECUTE = "httpExecute";
	public static final String HINT_ID_FILE_NOT_LOCKED = "fileNotLocked";
	public static final String HINT_ID_FILE_LOCK_FAILED = "fileLockFailed";
	
	public static final String HINT_ID_ADD_SESSION_VAR = "addSessionVar";

	/**
	 * Fixed keys naming the application's views, such as the palette, inspector, debugger and
	 * search results.
	 */
	public static final String PALETTE = "Palette";
	public static final String TREE = "Tree";
	public static final String FILE = "File";
	public static final String INSPECTOR = "Inspector";
	public static final String VARIABLES = "Variables";
	public static final String MESSAGE = "Message";
	public static final String CONNECTION = "Connection";
	public static final String CONNECTION_HIERARCHY = "ConnectionHierarchy";
	public static final String CONNECTION_MAP = "ConnectionMap";
	public static final String FLOW_HIERARCHY = "FlowHierarchy";
	public static final String USE_FLOW = "UseFlow";
	public static final String DEBUGGER = "Debugger";
	public static final String SEARCH_RESULT = "SearchResult";
	public static final String STREAM = "Stream";
	public static final String DIFF_LIST = "DiffList";
	public static final String REPORT = "Report";
	public static final String MAPPING_SIMULATE_RESULT = "MappingSimulateResult";

	public static final String admin ="/asu";


	/**
	 * A fresh five-element array is built on each call, so a caller can change its copy without
	 * affecting later calls. Index 0 is "utf-8", so code that takes the first entry gets UTF-8.
	 */
	public static String[] getSupportEncodings() {
		String[] ret = new String[5];
		ret[0] = "utf-8";
		ret[1] = "shift_jis";
		ret[2] = "euc-jp";
		ret[3] = "iso-2022-jp";
		ret[4] = "utf-16";

		return ret;
	}


}
