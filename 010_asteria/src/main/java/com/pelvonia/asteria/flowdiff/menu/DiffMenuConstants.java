/*
 * String keys for the diff application's menu actions, each built by prefixing a short name with
 * the shared "DiffApp." prefix so they sit in one namespace.
 */
package com.pelvonia.asteria.flowdiff.menu;

public class DiffMenuConstants
{
	private static final String MENU_PREFIX = "DiffApp.";
	
	public static final String CLOSE = MENU_PREFIX + "Close";
	public static final String OPEN_FILE = MENU_PREFIX + "OpenFile";
	public static final String CLOSE_FILE = MENU_PREFIX + "CloseFile";
	public static final String OUTPUT_HTML = MENU_PREFIX + "OutputHTML";
	
	/**
	 * Keys under "View." name the view entries for the inspector, stream, variables, diff list and
	 * diff report.
	 */
	public static final String VIEW_INSPECTOR = MENU_PREFIX + "View.Inspector";
	public static final String VIEW_STREAM = MENU_PREFIX + "View.Stream";
	public static final String VIEW_VARIABLES = MENU_PREFIX + "View.Variables";
	public static final String VIEW_DIFF_LIST = MENU_PREFIX + "View.DiffList";
	public static final String VIEW_DIFF_REPORT = MENU_PREFIX + "View.DiffReport";	
	
	public static final String LOAD_INITIAL_LAYOUT = MENU_PREFIX + "loadInitialLayout";
	
	/**
	 * These four keys match the check-box actions that toggle workspace options and then reset the
	 * frame.
	 */
	public static final String IGNORE_DESCRIPTION = MENU_PREFIX + "ignoreDescription";
	public static final String IGNORE_LOCATION = MENU_PREFIX + "ignoreLocation";
	public static final String IGNORE_LINK = MENU_PREFIX + "ignoreLink";
	public static final String SYNC_MAPPER = MENU_PREFIX + "syncMapper";
}
