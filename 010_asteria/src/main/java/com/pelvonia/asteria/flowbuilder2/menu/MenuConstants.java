/*
 * Defines the string keys that name application commands, views, debugger steps, triggers,
 * connection-editor actions and version-control actions, each written as a group prefix, a dot and
 * a name. Every member is a public static final String initialized with a literal, so each is a
 * compile-time constant that the compiler copies into any class reading it; a changed value takes
 * effect there only once that class is recompiled. Comparing keys by string means the spelling and
 * case of the value matter, not the constant's name.
 */
package com.pelvonia.asteria.flowbuilder2.menu;

public class MenuConstants
{
	/**
	 * Values such as Application.Close and Application.CloseCurrent differ only after the dot, and
	 * a comparison is on the whole string, so neither ever matches the other.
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
	public static final String CLOSE_CURRENT = "Application.CloseCurrent";
	public static final String CLOSE_ALL = "Application.CloseAll";
	public static final String NEW_FUNCTIONLIB = "Application.NewFunctionLib";
	public static final String NEW_FUNCTION = "Application.NewFunction";
	public static final String NEW_EXTERNAL_VARIABLES = "Application.NewExternalVariables";
	public static final String NEW_ASPECT_ORIENTATED = "Application.NewAspectOrientated";
	public static final String LOAD_LOCAL_FILE = "Application.LoadLocalFile";

    /**
     * Undo and redo keys carry the Application prefix, like the file commands above them.
     */
    public static final String UNDO = "Application.Undo";
	public static final String REDO = "Application.Redo";

    public static final String SEARCH_PROPERTY = "Application.SearchProperty";

    public static final String CHANGE_SCALE = "Application.ChangeScale";
	public static final String PREVIOUS_CONTEXT = "Application.PreviousContext";
	public static final String NEXT_CONTEXT = "Application.NextContext";
	public static final String COMPILE_FLOW = "Application.CompileFlow";
	public static final String EXECUTE_FLOW = "Application.ExecuteFlow";
	public static final String DEBUG_FLOW = "Application.DebugFlow";
	public static final String EXECUTE_BY_BROWSER = "Application.ExecuteByBrowser";
	/**
	 * Unlike its neighbours, this key uses the Flow prefix rather than Application, so a lookup by
	 * string must spell Flow.EditSystemVariables.
	 */
	public static final String EDIT_SYSTEM_VARIABLES = "Flow.EditSystemVariables";
	/**
	 * Debugger commands form their own group: each value is Debugger, a dot and the command in
	 * upper camel case, mirroring the constant's name.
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
	
	public static final String INIT_PALETTE = "Application.InitPalette";
	public static final String EDIT_PALETTE = "Application.EditPalette";
	public static final String DOWNLOAD_JAR = "Application.DownloadJar";
	public static final String UNINSTALL_JAR = "Application.UninstallJar";
	public static final String SPEC_DOCUMENT = "Application.SpecDocument";
	
	/**
	 * These keys use the Tool prefix even though the constants around them are Application keys.
	 */
	public static final String WEBMACRO_RECORDER = "Tool.WebMacroRecorder";
	public static final String LOG_VIEWER = "Tool.LogViewer";
	public static final String DB_SPECIFICATION = "Tool.DbSpecification";
	public static final String EXTERNAL_JAR = "Tool.ExternalJar";

	/**
	 * The constant names put SELECTION first, but the values put the verb first, as in
	 * Application.CopySelection, so a search by value must use that order.
	 */
	public static final String SELECTION_COPY = "Application.CopySelection";
    public static final String SELECTION_PASTE = "Application.PasteSelection";
    public static final String SELECTION_CUT = "Application.CutSelection";
    public static final String SELECT_ALL = "Application.SelectAll";
    
	public static final String SHOW_COMPILE_LOG = "Application.ShowCompileLog";
    /**
     * Several values here differ from their constant names: CONFIGURATION_SETTING holds
     * Application.Configuration and SHOW_ABOUT holds Application.About, so search by the string
     * rather than the name.
     */
    public static final String CONFIGURATION_SETTING = "Application.Configuration";
    public static final String SHOW_ABOUT = "Application.About";
    public static final String SHOW_HELP = "Application.Help";
    public static final String MAKE_HELP_INDEX = "Application.MakeHelpIndex";
    public static final String SHOW_ERROR_LOG = "Application.ShowErrorLog";
    public static final String ADN = "Application.Adn";
    public static final String ADN_FORUM = "Application.AdnForum";
    
	/**
	 * Its value ends in lowercase experimental, unlike the upper camel case used elsewhere; string
	 * comparison is case-sensitive, so Application.Experimental would not match it.
	 */
	public static final String EXPERIMENTAL = "Application.experimental";	// 테스트 수행용 메뉴 혹은 액션
	
	// Views
	public static final String VIEW_PALETTE = "View.Palette";							// Palette 보이기
	public static final String VIEW_TREE = "View.Tree";									// Tree 보이기
	public static final String VIEW_FILE = "View.File";									// File 보이기
	public static final String VIEW_INSPECTOR = "View.Inspector";						// Inspector 보이기
	public static final String VIEW_STREAM = "View.Stream";								// Stream 보이기
	public static final String VIEW_VARIABLES = "View.Variables";						// Variables 보이기
	public static final String VIEW_MESSAGE = "View.Message";							// Message 보이기
	public static final String VIEW_CONNECTION = "View.Connection";
    public static final String VIEW_SEARCH_RESULT = "View.SearchResult";
	public static final String VIEW_DEBUGGER = "View.Debugger";							// Debugger 보이기
	public static final String VIEW_DIFF_LIST = "View.DiffList";
	public static final String VIEW_DIFF_REPORT = "View.DiffReport";
	public static final String VIEW_MAXIMIZE_WORKSPACE = "View.MaximizeWorkspace";
	public static final String VIEW_MAPPING_SIMULATE_RESULT = "View.MappingSimulateResult";
	public static final String VIEW_FSMC = "View.FSMC";
	
	// 초기 레이아웃 로딩
	public static final String LOAD_INITIAL_LAYOUT = "Application.loadInitialLayout";
	/**
	 * Although it is declared after the layout key, this key belongs to the View group by its
	 * prefix.
	 */
	public static final String VIEW_MONITOR = "View.Monitor";
	
	// WINDOW MENU
	public static final String WINDOW_MENU = "Window.Menu";

	
	// 트리거 관련
	public static final String TRIGGER_LIST = "Trigger.List";
	/**
	 * The Trigger group lists URL, SOAP, FTP, POP3 and Queue alongside OneTime, Interval, Daily,
	 * Weekly and Monthly, all under one prefix.
	 */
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
	
	// Connection Editor
	public static final String REFRESH_CONNECTION = "Connection.Refresh";
	/**
	 * These keys are separate from NEW_CONNECTION and VIEW_CONNECTION above, which use the
	 * Application and View prefixes.
	 */
	public static final String SAVE_CONNECTION = "Connection.Save";
	public static final String CANCEL_CONNECTION = "Connection.Cancel";
	public static final String TEST_CONNECTION = "Connection.Test";
	

	// 버전 관리
	public static final String VC_LOG = "VersionControl.Log";
	/**
	 * The values spell out the VersionControl prefix that the constant names shorten to VC.
	 */
	public static final String VC_CHECK_CHANGES = "VersionControl.CheckChanges";
	public static final String VC_COMMIT = "VersionControl.Commit";
	public static final String VC_ADD = "VersionControl.Add";
	public static final String VC_UPDATE = "VersionControl.Update";
	public static final String VC_REVERT = "VersionControl.Revert";
	public static final String VC_LOCK = "VersionControl.Lock";
}
