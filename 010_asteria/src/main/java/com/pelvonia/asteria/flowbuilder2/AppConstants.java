/*
 * Holds shared string settings for the application: configuration file names, the keys that name
 * each view or panel, a path constant and the character encodings the tool offers to users.
 */
package com.pelvonia.asteria.flowbuilder2;

import com.pelvonia.asteria.flowbuilder2.resource.UI;

public class AppConstants {

	/**
	 * These file-name fields are not final, so any code can reassign them at run time and every
	 * later reader sees the new value.
	 */
	public static String APPLICATION_NAME = UI.APPLICATION_NAME;
	public static String APPCONF_FILENAME = "flowbuilder.xconf";
	public static String USERCONF_FILENAME = "flowbuilder2.xconf";
	public static String MENU_FILENAME = "MenuDefine.xconf";
	public static String PALETTE_FILENAME = "PaletteDefine.xconf";
	
	public static final String PALETTE = "Palette";
	public static final String TREE = "Tree";
	public static final String FILE = "File";
	public static final String INSPECTOR = "Inspector";
	public static final String VARIABLES = "Variables";
	public static final String MESSAGE = "Message";
	public static final String CONNECTION = "Connection";
	public static final String DEBUGGER = "Debugger";
	public static final String SEARCH_RESULT = "SearchResult";
	public static final String STREAM = "Stream";
	public static final String DIFF_LIST = "DiffList";
	public static final String REPORT = "Report";
	public static final String MAPPING_SIMULATE_RESULT = "MappingSimulateResult";
	
	public static final String admin = "/asu";

    public static String[] getSupportEncodings(){
        // A new array is built on each call, so a caller may reorder or overwrite its copy without
        // changing what other callers receive.
        String ret[] = {"utf-8","shift_jis","euc-jp","iso-2022-jp","utf-16"};
        return ret;
    }
}
