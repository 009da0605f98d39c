/*
 * String keys that name persisted user-interface settings, each written as a component name and a
 * property joined by a dot. They cover main-frame geometry and display mode, dialog sizes, the
 * time zone choice for schedule triggers, login dialog fields, the trigger and monitor panes'
 * divider, auto-refresh and selection state, the chosen columns of four tables, and options for
 * generating trigger URLs and method names. The interface holds only constants, so a class can
 * implement it to use the names unqualified.
 */
package com.pelvonia.asteria.tm.config;

public interface ConfigurationConstants {
	public static final String MAIN_FRAME_BOUNDS		= "MainFrame.bounds";
	public static final String MAIN_FRAME_MAXIMIZED		= "MainFrame.maximized";
	public static final String MAIN_FRAME_DISPLAY_MODE  = "MainFrame.displayMode";
	public static final String MAIN_FRAME_SELECTED_SERVER = "MainFrame.selectedServer";
	public static final String TRIGGER_DIALOG_SIZE		= "TriggerDialog.size";
	public static final String MONITOR_DIALOG_SIZE		= "MonitorDialog.size";
	/**
	 * Unlike its neighbours, this key is prefixed with a trigger type rather than a window or
	 * pane.
	 */
	public static final String USE_UTC_TIMEZONE			= "ScheduleTrigger.useUTC";

	public static final String LOGINDLG_ADDRESS			= "LoginDialog.address";
	public static final String LOGINDLG_USER			= "LoginDialog.user";
	public static final String LOGINDLG_DOMAIN			= "LoginDialog.domain";
	public static final String LOGINDLG_WORKGROUP		= "LoginDialog.workgroup";
	/**
	 * The property part is all lower case here, unlike the mixed-case properties elsewhere, so
	 * callers must use the constant rather than retype the key.
	 */
	public static final String LOGINDLG_DISPLAY_NAME	= "LoginDialog.displayname";

	public static final String TRIGGER_PANE_DIVIDER		= "TriggerPane.divider";
	public static final String TRIGGER_PANE_AUTO_REFRESH= "TriggerPane.autoRefresh";
	public static final String TRIGGER_PANE_SELECTED_TREE="TriggerPane.selectedTree";
	public static final String TRIGGER_PANE_SELECTED_TABLE="TriggerPane.selectedTable";

	public static final String MONITOR_PANE_DIVIDER		= "MonitorPane.divider";
	public static final String MONITOR_PANE_AUTO_REFRESH= "MonitorPane.autoRefresh";
	public static final String MONITOR_PANE_SELECTED_TREE="MonitorPane.selectedTree";
	public static final String MONITOR_PANE_SELECTED_TABLE="MonitorPane.selectedTable";

	/**
	 * These four keys capitalise the property part, while the pane and dialog keys above start
	 * theirs in lower case.
	 */
	public static final String TRIGGERTBL_SELECTED_COLUMNS= "TriggerTable.SelectedColumns";
	public static final String REQUESTTBL_SELECTED_COLUMNS= "RequestTable.SelectedColumns";
	public static final String WORKERTBL_SELECTED_COLUMNS = "WorkerTable.SelectedColumns";
	public static final String SESSIONTBL_SELECTED_COLUMNS= "SessionTable.SelectedColumns";

	/**
	 * URL and method generation each have the same three settings: whether to generate
	 * automatically, whether to include the project, and the delimiter.
	 */
	public static final String TRIGGER_URL_AUTO_GENERATE = "TriggerURL.AutoGenerate";
	public static final String TRIGGER_URL_WITH_PROJECT	= "TriggerURL.WithProject";
	public static final String TRIGGER_URL_DELIM_BY		= "TriggerURL.DelimBy";
	public static final String TRIGGER_METHOD_AUTO_GENERATE = "TriggerMethod.AutoGenerate";
	public static final String TRIGGER_METHOD_WITH_PROJECT	= "TriggerMethod.WithProject";
	public static final String TRIGGER_METHOD_DELIM_BY		= "TriggerMethod.DelimBy";
}
