/*
 * Defines the string keys of menu commands as public static final constants, grouped by blank
 * lines. Each value is a group prefix, such as Application, Debugger, View, Trigger or
 * VersionControl, followed by a dot and a command name. Every field is a compile-time constant, so
 * Java copies its value into each class that reads it, and a changed value takes effect only after
 * those classes are recompiled. No two constants share a value, so code that compares keys by
 * string equality can tell every command apart.
 */
package com.pelvonia.asteria.flowbuilder2.menu;

/**
 * Holds constants only, with no instance state or methods; members are read straight from the
 * class.
 */
public class MenuConstants {

	/**
	 * These keys share the Application prefix with most groups below, so the prefix alone does not
	 * show which group a key belongs to.
	 */
	public final static String CONNECT_SERVER						= "Application.ConnectServer";
	public final static String CONNECT_DIRECTORY					= "Application.ConnectDirectory";
	public final static String CLOSE								= "Application.Close";

	/**
	 * Project and file keys. The field name and the part after the dot use the same words, though
	 * some are reordered, as with FILE_REFRESH and FileRefresh.
	 */
	public final static String NEW_PROJECT							= "Application.NewProject";
	public final static String NEW_FLOW								= "Application.NewFlow";
	public final static String NEW_CONNECTION						= "Application.NewConnection";
	public final static String NEW_FILE								= "Application.NewFile";	
	public final static String NEW_DIRECTORY						= "Application.NewDirectory";	
	public final static String UP_DIRECTORY							= "Application.UpDirectory";
	public final static String FILE_REFRESH							= "Application.FileRefresh";
	public final static String SAVE_CURRENT							= "Application.SaveCurrent";
	public final static String BACKUP_CURRENT						= "Application.BackupCurrent";
	/**
	 * The field is spelled IMORT_TEMPLATE while its value reads ImportTemplate, so callers must
	 * use the field name exactly as written.
	 */
	public final static String IMORT_TEMPLATE						= "Application.ImportTemplate";	
	public final static String CLOSE_CURRENT						= "Application.CloseCurrent";
	public final static String CLOSE_ALL							= "Application.CloseAll";
	
	/**
	 * Keys for the NEW_ items, plus LOAD_LOCAL_FILE, all under the Application prefix.
	 */
	public final static String NEW_FUNCTIONLIB						= "Application.NewFunctionLib";
	public final static String NEW_FUNCTION							= "Application.NewFunction";
	public final static String NEW_EXTERNAL_VARIABLES				= "Application.NewExternalVariables";
	public final static String NEW_ASPECT_ORIENTATED				= "Application.NewAspectOrientated";
	public final static String LOAD_LOCAL_FILE						= "Application.LoadLocalFile";
	
	/**
	 * PREVIOUS_CONTEXT and NEXT_CONTEXT form a pair whose values differ only in their first word.
	 */
	public final static String UNDO									= "Application.Undo";
	public final static String REDO									= "Application.Redo";
	public final static String SEARCH_PROPERTY						= "Application.SearchProperty";
	public final static String CHANGE_SCALE							= "Application.ChangeScale";
	public final static String PREVIOUS_CONTEXT						= "Application.PreviousContext";
	public final static String NEXT_CONTEXT							= "Application.NextContext";
	
	/**
	 * Compile, execute and debug keys for flows. They stay under Application rather than a Flow or
	 * Debugger prefix.
	 */
	public final static String COMPILE_FLOW							= "Application.CompileFlow";
	public final static String COMPILE_ALL_FLOW						= "Application.CompileAllFlow";	
	public final static String EXECUTE_FLOW							= "Application.ExecuteFlow";
	public final static String DEBUG_FLOW							= "Application.DebugFlow";
	public final static String EXECUTE_BY_BROWSER					= "Application.ExecuteByBrowser";

	/**
	 * This is the only key in the class with the Flow prefix; FlowHierarchy is a separate prefix
	 * further down.
	 */
	public final static String EDIT_SYSTEM_VARIABLES				= "Flow.EditSystemVariables";
	
	/**
	 * Every value here uses the Debugger prefix, which keeps these keys apart from DEBUG_FLOW
	 * above.
	 */
	public final static String DEBUGGER_SUSPEND						= "Debugger.Suspend";
	public final static String DEBUGGER_RESUME						= "Debugger.Resume";
	public final static String DEBUGGER_STOP						= "Debugger.Stop";	
	public final static String DEBUGGER_STEP_IN						= "Debugger.StepIn";	
	public final static String DEBUGGER_STEP_OUT					= "Debugger.StepOut";
	public final static String DEBUGGER_STEP_OVER					= "Debugger.StepOver";
	public final static String DEBUGGER_BREAKPOINT					= "Debugger.BreakPoint";
	public final static String DEBUGGER_RUN_HERE					= "Debugger.RunHere";
	public final static String DEBUGGER_GET_ALL_STREAM				= "Debugger.GetAllStream";
	
	/**
	 * Palette, jar and document keys, each under Application.
	 */
	public final static String INIT_PALETTE							= "Application.InitPalette";
	public final static String EDIT_PALETTE							= "Application.EditPalette";
		
	public final static String DOWNLOAD_JAR							= "Application.DownloadJar";
	public final static String UNINSTALL_JAR						= "Application.UninstallJar";
		
	public final static String SPEC_DOCUMENT						= "Application.SpecDocument";
		
	/**
	 * These are the only four keys with the Tool prefix.
	 */
	public final static String WEBMACRO_RECORDER					= "Tool.WebMacroRecorder";
	public final static String LOG_VIEWER							= "Tool.LogViewer";
	public final static String DB_SPECIFICATION						= "Tool.DbSpecification";
	public final static String EXTERNAL_JAR							= "Tool.ExternalJar";
	
	/**
	 * The values put the verb first, as in CopySelection, while the field names put SELECTION
	 * first. SELECT_ALL is the exception, with the same order in both.
	 */
	public final static String SELECTION_COPY						= "Application.CopySelection";
	public final static String SELECTION_PASTE						= "Application.PasteSelection";
	public final static String SELECTION_CUT						= "Application.CutSelection";
	public final static String SELECT_ALL							= "Application.SelectAll";
	public final static String SHOW_COMPILE_LOG						= "Application.ShowCompileLog";
	
	public final static String CONFIGURATION_SETTING				= "Application.Configuration";
	
	public final static String SHOW_ABOUT							= "Application.About";

	public final static String SHOW_HELP							= "Application.Help";
	public final static String MAKE_HELP_INDEX						= "Application.MakeHelpIndex";
	public final static String SHOW_ERROR_LOG						= "Application.ShowErrorLog";
	
	/**
	 * These four values repeat their field names in mixed case under Application.
	 */
	public final static String ADN									= "Application.Adn";
	public final static String ADN_FAQ								= "Application.AdnFaq";
	public final static String TEMPLATE_SQUARE						= "Application.TemplateSquare";
	public final static String PRODUCT_BLOG							= "Application.ProductBlog";
	
	/**
	 * Keys with the View prefix. The field name adds VIEW_, and the value keeps the rest in mixed
	 * case; for example, VIEW_CONNECTION_MAP becomes View.ConnectionMap.
	 */
	public final static String VIEW_PALETTE							= "View.Palette";
	public final static String VIEW_TREE							= "View.Tree";
	public final static String VIEW_FILE							= "View.File";
	public final static String VIEW_INSPECTOR						= "View.Inspector";	
	public final static String VIEW_STREAM							= "View.Stream";
	public final static String VIEW_VARIABLES						= "View.Variables";
	public final static String VIEW_MESSAGE							= "View.Message";
	public final static String VIEW_CONNECTION						= "View.Connection";
	public final static String VIEW_CONNECTION_MAP					= "View.ConnectionMap";
	public final static String VIEW_CONNECTION_HIERARCHY			= "View.ConnectionHierarchy";
	public final static String VIEW_FLOW_HIERARCHY					= "View.FlowHierarchy";
	public final static String VIEW_USE_FLOW						= "View.UseFlow";
	public final static String VIEW_SEARCH_RESULT					= "View.SearchResult";
	public final static String VIEW_DEBUGGER						= "View.Debugger";
	public final static String VIEW_DIFF_LIST						= "View.DiffList";
	public final static String VIEW_DIFF_REPORT						= "View.DiffReport";

	public final static String VIEW_MAXIMIZE_WORKSPACE				= "View.MaximizeWorkspace";
	public final static String VIEW_MAPPING_SIMULATE_RESULT			= "View.MappingSimulateResult";
	public final static String VIEW_FSMC							= "View.FSMC";	
	/**
	 * Although it sits among the View keys, its value has the Application prefix and starts with a
	 * lower-case letter, so matching must use this exact string.
	 */
	public final static String LOAD_INITIAL_LAYOUT					= "Application.loadInitialLayout";
	public final static String VIEW_MONITOR							= "View.Monitor";
	
	/**
	 * This is the only key with the Window prefix.
	 */
	public final static String WINDOW_MENU							= "Window.Menu";
	
	/**
	 * Trigger keys. TRIGGER_LIST is listed apart from the ten others that follow it.
	 */
	public final static String TRIGGER_LIST							= "Trigger.List";	
	public final static String TRIGGER_URL							= "Trigger.URL";
	public final static String TRIGGER_SOAP							= "Trigger.SOAP";
	public final static String TRIGGER_FTP							= "Trigger.FTP";
	public final static String TRIGGER_POP3							= "Trigger.POP3";
	public final static String TRIGGER_QUEUE						= "Trigger.Queue";	
	public final static String TRIGGER_ONETIME						= "Trigger.OneTime";
	public final static String TRIGGER_INTERVAL						= "Trigger.Interval";
	public final static String TRIGGER_DAILY						= "Trigger.Daily";
	public final static String TRIGGER_WEEKLY						= "Trigger.Weekly";
	public final static String TRIGGER_MONTHLY						= "Trigger.Monthly";
	
	/**
	 * These four keys share the Connection prefix with HIERARCHY_CONNECTION, OPEN_CONNECTION and
	 * MAP_CONNECTION further down.
	 */
	public final static String REFRESH_CONNECTION					= "Connection.Refresh";
	public final static String SAVE_CONNECTION						= "Connection.Save";
	public final static String CANCEL_CONNECTION					= "Connection.Cancel";
	public final static String TEST_CONNECTION						= "Connection.Test";
	
	/**
	 * SELECT and REFRESH use the ConnectionHierarchy prefix, while HIERARCHY_CONNECTION uses
	 * Connection, so these two prefixes must not be mixed up.
	 */
	public final static String SELECT_CONNECTION_HIERARCHY			= "ConnectionHierarchy.Select";
	public final static String REFRESH_CONNECTION_HIERARCHY			= "ConnectionHierarchy.Refresh";
	public final static String HIERARCHY_CONNECTION					= "Connection.Hierarchy";
	
	/**
	 * OPEN_NEXT and OPEN_PREVIOUS carry no group word in their field names, unlike their UseFlow
	 * counterparts below.
	 */
	public final static String SELECT_FLOW_HIERARCHY				= "FlowHierarchy.Select";
	public final static String REFRESH_FLOW_HIERARCHY				= "FlowHierarchy.Refresh";
	public final static String OPEN_NEXT							= "FlowHierarchy.OpenNext";
	public final static String OPEN_SELECT							= "FlowHierarchy.OpenSelect";
	public final static String OPEN_PREVIOUS						= "FlowHierarchy.OpenPrevious";
	
	/**
	 * OPEN_NEXT_USE_FLOW ends in OpenNext, as OPEN_NEXT does, and only the prefix tells the two
	 * values apart.
	 */
	public final static String SELECT_USE_FLOW						= "UseFlow.Select";
	public final static String REFRESH_USE_FLOW						= "UseFlow.Refresh";
	public final static String OPEN_FLOW_USE_FLOW					= "UseFlow.OpenFlow";	
	public final static String OPEN_HEAD_USE_FLOW					= "UseFlow.OpenHead";
	public final static String OPEN_NEXT_USE_FLOW					= "UseFlow.OpenNext";
	public final static String OPEN_PREVIOUS_USE_FLOW				= "UseFlow.OpenPrevious";
	
	public final static String OPEN_CONNECTION						= "Connection.Open";
	
	/**
	 * These keys go with MAP_CONNECTION, whose value sits under the Connection prefix instead.
	 */
	public final static String SELECT_CONNECTION_MAP				= "ConnectionMap.Select";
	public final static String REFRESH_CONNECTION_MAP				= "ConnectionMap.Refresh";
	public final static String OPEN_CONNECTION_MAP					= "ConnectionMap.Open";
	public final static String MAP_CONNECTION						= "Connection.Map";

	/**
	 * Keys under the VersionControl prefix, running from Log to Lock.
	 */
	public final static String VC_LOG								= "VersionControl.Log";
	public final static String VC_CHECK_CHANGES						= "VersionControl.CheckChanges";
	public final static String VC_COMMIT							= "VersionControl.Commit";
	public final static String VC_ADD								= "VersionControl.Add";
	public final static String VC_UPDATE							= "VersionControl.Update";
	public final static String VC_REVERT							= "VersionControl.Revert";
	public final static String VC_LOCK								= "VersionControl.Lock";
}
