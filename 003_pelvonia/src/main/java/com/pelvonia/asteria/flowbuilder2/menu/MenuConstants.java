/*
 * Defines string keys, each in the form "Group.Name", for application commands and views, grouped
 * by prefix: Application, Flow, Debugger, Tool, View, Window, Trigger, Connection and
 * VersionControl. Only the string values matter to code that compares them, and the field names
 * sometimes differ from the text after the dot: SELECTION_COPY, for example, is
 * "Application.CopySelection". Every value is distinct, which matters wherever these serve as
 * names in one registry, since MenuProvider rejects a repeated name.
 */
package com.pelvonia.asteria.flowbuilder2.menu;

public class MenuConstants {
	
	/**
	 * Connection, project and file commands share the Application prefix; string comparison is
	 * case-sensitive, so callers should use these constants rather than retyping the text.
	 */
	public static final String CONNECT_SERVER = "Application.ConnectServer";
	public static final String CONNECT_DIRECTORY = "Application.ConnectDirectory";
	public static final String CLOSE = "Application.Close";
	public static final String NEW_PROJECT = "Application.NewProject";
	public static final String NEW_FLOW = "Application.NewFlow";
	public static final String NEW_CONNECTION = "Application.NewConnection";
	public static final String NEW_FILE = "Application.NewFile";
	public static final String NEW_DIRECTORY = "Application.NewDirectory";
	public static final String UP_DIRECTORY = "Application.UpDirectory";
	public static final String FILE_REFRESH = "Application.FileRefresh";
	public static final String SAVE_CURRENT = "Application.SaveCurrent";
	public static final String BACKUP_CURRENT = "Application.BackupCurrent";
	public static final String IMORT_TEMPLATE = "Application.ImportTemplate";
	public static final String CLOSE_CURRENT = "Application.CloseCurrent";
	public static final String CLOSE_ALL = "Application.CloseAll";
	public static final String NEW_FUNCTIONLIB = "Application.NewFunctionLib";
	public static final String NEW_FUNCTION = "Application.NewFunction";
	public static final String NEW_EXTERNAL_VARIABLES = "Application.NewExternalVariables";
	public static final String NEW_ASPECT_ORIENTATED = "Application.NewAspectOrientated";
	public static final String LOAD_LOCAL_FILE = "Application.LoadLocalFile";
	
	/**
	 * Undo and redo are Application keys, not grouped under a separate edit prefix.
	 */
	public static final String UNDO = "Application.Undo";
	public static final String REDO = "Application.Redo";
	
	/**
	 * Search, scaling, context navigation, compile, execute and debug commands; DEBUG_FLOW is an
	 * Application key, distinct from the Debugger-prefixed controls further down.
	 */
	public static final String SEARCH_PROPERTY = "Application.SearchProperty";
	public static final String CHANGE_SCALE = "Application.ChangeScale";
	public static final String PREVIOUS_CONTEXT = "Application.PreviousContext";
	public static final String NEXT_CONTEXT = "Application.NextContext";
	public static final String COMPILE_FLOW = "Application.CompileFlow";
	public static final String COMPILE_ALL_FLOW = "Application.CompileAllFlow";
	public static final String EXECUTE_FLOW = "Application.ExecuteFlow";
	public static final String DEBUG_FLOW = "Application.DebugFlow";
	
	public static final String EXECUTE_BY_BROWSER = "Application.ExecuteByBrowser";

	/**
	 * The only key with the Flow prefix.
	 */
	public static final String EDIT_SYSTEM_VARIABLES = "Flow.EditSystemVariables";

	/**
	 * Debugger controls for stepping, breakpoints and stream retrieval; note the capital P in
	 * "BreakPoint", which exact string matching requires.
	 */
	public static final String DEBUGGER_SUSPEND = "Debugger.Suspend";
	public static final String DEBUGGER_RESUME = "Debugger.Resume";
	public static final String DEBUGGER_STOP = "Debugger.Stop";
	public static final String DEBUGGER_STEP_IN = "Debugger.StepIn";
	public static final String DEBUGGER_STEP_OUT = "Debugger.StepOut";
	public static final String DEBUGGER_STEP_OVER = "Debugger.StepOver";
	public static final String DEBUGGER_BREAKPOINT = "Debugger.BreakPoint";
	public static final String DEBUGGER_RUN_HERE = "Debugger.RunHere";
	public static final String DEBUGGER_GET_ALL_STREAM = "Debugger.GetAllStream";
	
	/**
	 * Palette and jar commands stay under Application even though VIEW_PALETTE, further down, uses
	 * the View prefix.
	 */
	public static final String INIT_PALETTE = "Application.InitPalette";
	public static final String EDIT_PALETTE = "Application.EditPalette";
	public static final String DOWNLOAD_JAR = "Application.DownloadJar";
	public static final String UNINSTALL_JAR = "Application.UninstallJar";

	public static final String SPEC_DOCUMENT = "Application.SpecDocument";
	
	/**
	 * Tool-prefixed keys; EXTERNAL_JAR is a Tool key, while DOWNLOAD_JAR and UNINSTALL_JAR above
	 * are Application keys.
	 */
	public static final String WEBMACRO_RECORDER = "Tool.WebMacroRecorder";
	public static final String LOG_VIEWER = "Tool.LogViewer";
	public static final String DB_SPECIFICATION = "Tool.DbSpecification";
	public static final String EXTERNAL_JAR = "Tool.ExternalJar";

	/**
	 * Clipboard and selection keys: three of the field names put SELECTION first, but their values
	 * end in Selection, as in "Application.CutSelection".
	 */
	public static final String SELECTION_COPY = "Application.CopySelection";
	public static final String SELECTION_PASTE = "Application.PasteSelection";
	public static final String SELECTION_CUT = "Application.CutSelection";
	public static final String SELECT_ALL = "Application.SelectAll";

	/**
	 * Log, configuration and help keys; CONFIGURATION_SETTING maps to "Application.Configuration"
	 * and SHOW_ABOUT to "Application.About", so the values drop words found in the field names.
	 */
	public static final String SHOW_COMPILE_LOG = "Application.ShowCompileLog";
	public static final String CONFIGURATION_SETTING = "Application.Configuration";
	public static final String SHOW_ABOUT = "Application.About";
	public static final String SHOW_HELP = "Application.Help";
	public static final String MAKE_HELP_INDEX = "Application.MakeHelpIndex";
	
	public static final String SHOW_ERROR_LOG = "Application.ShowErrorLog";
	public static final String ADN = "Application.Adn";
	public static final String ADN_FAQ = "Application.AdnFaq";
	public static final String TEMPLATE_SQUARE = "Application.TemplateSquare";
	public static final String PRODUCT_BLOG = "Application.ProductBlog";
	
	/**
	 * View-prefixed keys, one per view; VIEW_FSMC keeps its capitals in the value.
	 */
	public static final String VIEW_PALETTE = "View.Palette";
	public static final String VIEW_TREE = "View.Tree";
	public static final String VIEW_FILE = "View.File";
	public static final String VIEW_INSPECTOR = "View.Inspector";
	public static final String VIEW_STREAM = "View.Stream";
	public static final String VIEW_VARIABLES = "View.Variables";
	public static final String VIEW_MESSAGE = "View.Message";
	public static final String VIEW_CONNECTION = "View.Connection";
	public static final String VIEW_SEARCH_RESULT = "View.SearchResult";
	public static final String VIEW_DEBUGGER = "View.Debugger";
	
	public static final String VIEW_DIFF_LIST = "View.DiffList";
	public static final String VIEW_DIFF_REPORT = "View.DiffReport";
	public static final String VIEW_MAXIMIZE_WORKSPACE = "View.MaximizeWorkspace";
	public static final String VIEW_MAPPING_SIMULATE_RESULT = "View.MappingSimulateResult";
	public static final String VIEW_FSMC = "View.FSMC";
	
	/**
	 * An Application key placed among View keys, and the only value whose text after the dot
	 * begins with a lower-case letter, so it must be matched exactly as written.
	 */
	public static final String LOAD_INITIAL_LAYOUT = "Application.loadInitialLayout";
	
	public static final String VIEW_MONITOR = "View.Monitor";
	
	/**
	 * The only Window-prefixed key.
	 */
	public static final String WINDOW_MENU = "Window.Menu";
	/**
	 * Trigger keys; URL, SOAP, FTP and POP3 keep their capitals in the values, so matching must
	 * use these exact strings.
	 */
	public static final String TRIGGER_LIST = "Trigger.List";
	public static final String TRIGGER_URL = "Trigger.URL";
	public static final String TRIGGER_SOAP = "Trigger.SOAP";
	public static final String TRIGGER_FTP = "Trigger.FTP";
	public static final String TRIGGER_POP3 = "Trigger.POP3";
	public static final String TRIGGER_QUEUE = "Trigger.Queue";
	public static final String TRIGGER_ONETIME = "Trigger.OneTime";
	public static final String TRIGGER_INTERVAL = "Trigger.Interval";
	public static final String TRIGGER_DAILY = "Trigger.Daily";
	public static final String TRIGGER_WEEKLY = "Trigger.Weekly";
	public static final String TRIGGER_MONTHLY = "Trigger.Monthly";
	
	/**
	 * Connection-prefixed keys, separate from NEW_CONNECTION and VIEW_CONNECTION, which use the
	 * Application and View prefixes.
	 */
	public static final String REFRESH_CONNECTION = "Connection.Refresh";
	public static final String SAVE_CONNECTION = "Connection.Save";
	public static final String CANCEL_CONNECTION = "Connection.Cancel";
	public static final String TEST_CONNECTION = "Connection.Test";
	
	/**
	 * Version control keys, all under the VersionControl prefix, with the field names shortened to
	 * VC.
	 */
	public static final String VC_LOG = "VersionControl.Log";
	public static final String VC_CHECK_CHANGES = "VersionControl.CheckChanges";
	public static final String VC_COMMIT = "VersionControl.Commit";
	public static final String VC_ADD = "VersionControl.Add";
	public static final String VC_UPDATE = "VersionControl.Update";
	public static final String VC_REVERT = "VersionControl.Revert";
	public static final String VC_LOCK = "VersionControl.Lock";
}
