/*
 * Abstract base for the flow designer's Swing application: it builds the shared managers and
 * panes, wires them to each other through tree-selection, inspector, debugger and application
 * listeners, registers every menu action under a string key, and saves and restores user settings
 * through UserProfile. doInit creates all state and the MainFrame last, and doSetup then finishes
 * the frame and selects the starting context. doSetup and setupProfile dereference fields that
 * only doInit fills, so doInit has to run before either of them. On exit, checkExit stops any
 * running debugger, asks to close open files and connections, and writes the final profile before
 * handing off to the superclass. main starts a ServerDesignerApp behind a splash window.
 */
package com.pelvonia.asteria.flowbuilder2.app;

import com.pelvonia.asteria.flowbuilder2.AppConstants;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.aspect.AspectConfigurePane;
import com.pelvonia.asteria.flowbuilder2.aspect.AspectDialog;
import com.pelvonia.asteria.flowbuilder2.backup.BackupManager;
import com.pelvonia.asteria.flowbuilder2.config.ConfigurationParser;
import com.pelvonia.asteria.flowbuilder2.config.ConfigurationSerializer;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionHierarchyPane;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionMapPane;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionPane;
import com.pelvonia.asteria.flowbuilder2.context.AbstractContext;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.context.HistoryContext;
import com.pelvonia.asteria.flowbuilder2.core.GridPanel;
import com.pelvonia.asteria.flowbuilder2.dialog.LogItemEditor;
import com.pelvonia.asteria.flowbuilder2.dialog.NewFlowDialog;
import com.pelvonia.asteria.flowbuilder2.diff.DiffCommand;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationEvent;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationListener;
import com.pelvonia.asteria.flowbuilder2.event.DebuggerEvent;
import com.pelvonia.asteria.flowbuilder2.event.DebuggerListener;
import com.pelvonia.asteria.flowbuilder2.event.ParserListener;
import com.pelvonia.asteria.flowbuilder2.execute.Debugger;
import com.pelvonia.asteria.flowbuilder2.execute.DebuggerManager;
import com.pelvonia.asteria.flowbuilder2.execute.MappingDumpPane;
import com.pelvonia.asteria.flowbuilder2.execute.MappingSimulateResultPane;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariablesDialog;
import com.pelvonia.asteria.flowbuilder2.file.FileNode;
import com.pelvonia.asteria.flowbuilder2.file.FilePane;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.file.HomeNodeMenu;
import com.pelvonia.asteria.flowbuilder2.file.WorkFileMap;
import com.pelvonia.asteria.flowbuilder2.flow.FlowHierarchyPane;
import com.pelvonia.asteria.flowbuilder2.flow.FlowPanel;
import com.pelvonia.asteria.flowbuilder2.flow.UseFlowPane;
import com.pelvonia.asteria.flowbuilder2.flow.creator.WizardManager;
import com.pelvonia.asteria.flowbuilder2.flow.mapper.MappingContextObserver;
import com.pelvonia.asteria.flowbuilder2.frame.FrameContentManager;
import com.pelvonia.asteria.flowbuilder2.macro.MacroCodeComplete;
import com.pelvonia.asteria.flowbuilder2.macro.MacroEditor;
import com.pelvonia.asteria.flowbuilder2.menu.MenuProvider;
import com.pelvonia.asteria.flowbuilder2.menu.edit.EditSystemVariablesAction;
import com.pelvonia.asteria.flowbuilder2.menu.edit.RedoAction;
import com.pelvonia.asteria.flowbuilder2.menu.edit.SelectAllAction;
import com.pelvonia.asteria.flowbuilder2.menu.edit.SelectionAction;
import com.pelvonia.asteria.flowbuilder2.menu.edit.UndoAction;
import com.pelvonia.asteria.flowbuilder2.menu.execute.CompileAllFlowAction;
import com.pelvonia.asteria.flowbuilder2.menu.execute.CompileFlowAction;
import com.pelvonia.asteria.flowbuilder2.menu.execute.DebugFlowAction;
import com.pelvonia.asteria.flowbuilder2.menu.execute.ExecuteByBrowserAction;
import com.pelvonia.asteria.flowbuilder2.menu.execute.ExecuteFlowAction;
import com.pelvonia.asteria.flowbuilder2.menu.file.BackupAction;
import com.pelvonia.asteria.flowbuilder2.menu.file.CloseAllAction;
import com.pelvonia.asteria.flowbuilder2.menu.file.CloseCurrentAction;
import com.pelvonia.asteria.flowbuilder2.menu.file.ConnectDirectoryAction;
import com.pelvonia.asteria.flowbuilder2.menu.file.ConnectServerAction;
import com.pelvonia.asteria.flowbuilder2.menu.file.FileCloseAction;
import com.pelvonia.asteria.flowbuilder2.menu.file.ImportTemplateAction;
import com.pelvonia.asteria.flowbuilder2.menu.file.LoadLocalFileAction;
import com.pelvonia.asteria.flowbuilder2.menu.file.MkdirAction;
import com.pelvonia.asteria.flowbuilder2.menu.file.NewAspectAction;
import com.pelvonia.asteria.flowbuilder2.menu.file.NewExternalVariablesAction;
import com.pelvonia.asteria.flowbuilder2.menu.file.NewFileAction;
import com.pelvonia.asteria.flowbuilder2.menu.file.NewFlowAction;
import com.pelvonia.asteria.flowbuilder2.menu.file.NewFunctionAction;
import com.pelvonia.asteria.flowbuilder2.menu.file.NewFunctionLibAction;
import com.pelvonia.asteria.flowbuilder2.menu.file.NewProjectAction;
import com.pelvonia.asteria.flowbuilder2.menu.file.RefreshAction;
import com.pelvonia.asteria.flowbuilder2.menu.file.SaveCurrentAction;
import com.pelvonia.asteria.flowbuilder2.menu.file.UpDirAction;
import com.pelvonia.asteria.flowbuilder2.menu.help.MakeHelpIndexAction;
import com.pelvonia.asteria.flowbuilder2.menu.help.ShowAboutAction;
import com.pelvonia.asteria.flowbuilder2.menu.help.ShowErrorLogAction;
import com.pelvonia.asteria.flowbuilder2.menu.help.ShowHelpAction;
import com.pelvonia.asteria.flowbuilder2.menu.help.ShowUrlAction;
import com.pelvonia.asteria.flowbuilder2.menu.search.SearchPropertyAction;
import com.pelvonia.asteria.flowbuilder2.menu.tool.ConfigurationAction;
import com.pelvonia.asteria.flowbuilder2.menu.tool.DownloadJarAction;
import com.pelvonia.asteria.flowbuilder2.menu.tool.EditPaletteAction;
import com.pelvonia.asteria.flowbuilder2.menu.tool.ExtJarGetPutAction;
import com.pelvonia.asteria.flowbuilder2.menu.tool.ExternalAppAction;
import com.pelvonia.asteria.flowbuilder2.menu.tool.InitializePaletteAction;
import com.pelvonia.asteria.flowbuilder2.menu.tool.SpecOutputAction;
import com.pelvonia.asteria.flowbuilder2.menu.tool.UninstallJarAction;
import com.pelvonia.asteria.flowbuilder2.menu.view.ContextHistoryAction;
import com.pelvonia.asteria.flowbuilder2.menu.view.OpenFSMCAction;
import com.pelvonia.asteria.flowbuilder2.message.Message;
import com.pelvonia.asteria.flowbuilder2.palette.PaletteChecker;
import com.pelvonia.asteria.flowbuilder2.palette.PaletteManager;
import com.pelvonia.asteria.flowbuilder2.palette.PalettePane;
import com.pelvonia.asteria.flowbuilder2.palette.PaletteParser;
import com.pelvonia.asteria.flowbuilder2.palette.PaletteSerializer;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.property.inspector.InspectorPane;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.sdk.SDKUtil;
import com.pelvonia.asteria.flowbuilder2.search.SearchDialog;
import com.pelvonia.asteria.flowbuilder2.search.SearchPanel;
import com.pelvonia.asteria.flowbuilder2.search.SearchResultPane;
import com.pelvonia.asteria.flowbuilder2.specs.SpecOutputDialog;
import com.pelvonia.asteria.flowbuilder2.sqlbuilder.SQLPropertyEditor;
import com.pelvonia.asteria.flowbuilder2.startup.SplashWindow;
import com.pelvonia.asteria.flowbuilder2.stream.StreamPane;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeModel;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeNode;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeNodeIterator;
import com.pelvonia.asteria.flowbuilder2.tree.RootContextHandler;
import com.pelvonia.asteria.flowbuilder2.tree.TreePane;
import com.pelvonia.asteria.flowbuilder2.tree.TreeUtil;
import com.pelvonia.asteria.flowbuilder2.util.DescriptionFactory;
import com.pelvonia.asteria.flowbuilder2.util.SingletonMap;
import com.pelvonia.asteria.flowbuilder2.variable.VariablePane;
import com.pelvonia.asteria.gui.login.LoginDialog;
import com.pelvonia.asteria.gui.migration.MigrationTool;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.util.ClientPathManager;
import com.pelvonia.asteria.gui.util.CommandLineOption;
import com.pelvonia.asteria.log.AConfigurator;
import com.pelvonia.asteria.log.LogException;
import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.log.NullAppender;
import com.pelvonia.asteria.logviewer.LogApp;
import com.pelvonia.asteria.util.Pair;
import com.pelvonia.gui.description.DescriptionSettingPanel;
import com.pelvonia.gui.undo.UndoManager;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.xml.sax.SAXException;

/**
 * Subclasses supply only the fallback tree model; every pane and manager field stays null until
 * doInit fills it, so the getters below return null before that.
 */
public abstract class DesignerApp extends Application
{
	/**
	 * Uses the user root directory from ClientPathManager as the base directory passed to
	 * Application.
	 */
	protected DesignerApp()
	{
		this(ClientPathManager.getUserRootDir());
	}

	protected DesignerApp(File baseDir)
	{
		super(baseDir);
	}

	/**
	 * Called by doInit only when the configuration parser yields no tree model; the returned model
	 * must contain a HistoryContext, because doInit takes the starting context from it.
	 */
	protected abstract FlowTreeModel createDefaultTreeModel();

	/**
	 * Assigned as the last step of doInit, so getMainFrame, postMessage and the profile methods
	 * need doInit to have run.
	 */
	private MainFrame _mainFrame;
    /**
     * Its file is always set to the user-profile palette path, so checkPalette writes to the user
     * copy and not to the default in the conf directory.
     */
    private PaletteManager _paletteManager;
	private HistoryContext _historyContext;
	private WorkFileMap _workFileMap;

	private DebuggerManager _debuggerManager;
	private FrameContentManager _frameContentManager;
	private BackupManager _backupManager;

	private PalettePane _palettePane;
	private InspectorPane _inspectorPane;
	private StreamPane _streamPane;
	private TreePane _treePane;
	private FilePane _filePane;
	private VariablePane _variablePane;
	private ConnectionPane _connectionPane;
	private ConnectionHierarchyPane _connectionHierarchyPane;
	private ConnectionMapPane _connectionMapPane;
	private FlowHierarchyPane _flowHierarchyPane;
	private UseFlowPane _useFlowPane;
	private SearchResultPane _searchResultPane;
	private MappingSimulateResultPane _mappingSimulateResultPane;

	/**
	 * True while the current debugger reports a non-zero status; it changes only through
	 * setDebugging, which also notifies listeners.
	 */
	private boolean _bDebugging = false;

	/**
	 * Target/Action pairs queued by addMenuItem before the main frame can take them; doSetup adds
	 * them in queue order and then sets this back to null.
	 */
	private List<Pair> _addMenuList = null;

	public PaletteManager getPaletteManager(){ return _paletteManager; }
	public HistoryContext getHistoryContext(){ return _historyContext; }
	public WorkFileMap getWorkFileMap(){ return _workFileMap; }

	public DebuggerManager getDebuggerManager(){ return _debuggerManager; }
	public FrameContentManager getFrameContentManager(){ return _frameContentManager; }
	public BackupManager getBackupManager(){ return _backupManager; }
	/**
	 * Builds a new WizardManager on the conf directory's "wizard" folder on every call; nothing is
	 * cached between calls.
	 */
	public WizardManager getWizardManager(){ return new WizardManager(new File(getConfDir() , "wizard")); }

	public PalettePane getPalettePane(){ return _palettePane; }
	public InspectorPane getInspectorPane(){ return _inspectorPane; }
	public StreamPane getStreamPane(){ return _streamPane; }
	public TreePane getTreePane(){ return _treePane; }
	public FilePane getFilePane(){ return _filePane; }
	public VariablePane getVariablePane(){ return _variablePane; }
	public ConnectionPane getConnectionPane(){ return _connectionPane; }
	public ConnectionHierarchyPane getConnectionHierarchyPane(){ return _connectionHierarchyPane; }
	public ConnectionMapPane getConnectionMapPane() { return _connectionMapPane; }
	public FlowHierarchyPane getFlowHierarchyPane(){ return _flowHierarchyPane; }
	public UseFlowPane getUseFlowPane(){ 	return _useFlowPane; }
	public SearchResultPane getSearchResultPane() { return _searchResultPane; }
	public MappingSimulateResultPane getMappingSimulateResultPane() { return _mappingSimulateResultPane; }

	/**
	 * Delegates to the tree pane, so calling this before doInit throws NullPointerException.
	 */
	public FlowTreeModel getTreeModel()
	{
		return _treePane.getTreeModel();
	}

	/**
	 * Creation order matters: the palette manager precedes PalettePane; panes precede
	 * initMenuProvider, which reads _inspectorPane, _palettePane and _debuggerManager;
	 * initMenuProvider precedes SearchResultPane, which takes an action it registers; MainFrame
	 * comes last because it is built from the finished application.
	 */
	protected void doInit(ConfigurationParser parser , ParserListener parserListener)
	{
		_workFileMap = new WorkFileMap();
		// Hands the parser's macro items to the static code-completion support before any editor
		// can ask for them.
		MacroCodeComplete.setInternalMacroItems(parser.getMacroItems());

		File confDir = getConfDir();

		_paletteManager = new PaletteManager();
		// Registers the component and function managers so that palette entries can be resolved
		// against both.
		_paletteManager.addObjectManager(getComponentManager());
		_paletteManager.addObjectManager(getFunctionManager());

		// An IOException or SAXException while reading or rewriting the palette is only printed;
		// initialization continues with whatever the palette manager holds.
		try
		{
			File userConf = getUserProfileFile(AppConstants.PALETTE_FILENAME);
			// A palette file in the user profile takes priority; otherwise the default in the conf
			// directory is read. If neither exists, nothing is parsed and the palette starts
			// empty.
			File confFile = (userConf.exists()?userConf:new File(confDir,AppConstants.PALETTE_FILENAME));

			if (confFile.exists())
			{
				PaletteParser paletteParser = new PaletteParser(_paletteManager);
				paletteParser.addParserListener(parserListener);
				paletteParser.parse(confFile);

				// When the parser met unknown parts, the palette as loaded is written to the user
				// file, creating its parent directories first, so later starts read the user copy.
				if (paletteParser.isUnknownPartsExists())
				{
					userConf.getParentFile().mkdirs();
					new PaletteSerializer(_paletteManager).saveToFile(userConf);
				}
			}
			_paletteManager.setFile(userConf);
		}
		catch(IOException e){ e.printStackTrace(); }
		catch(SAXException e){ e.printStackTrace(); }

		addApplicationListener(new MappingContextObserver());

		_palettePane = new PalettePane(_paletteManager);
		_inspectorPane = new InspectorPane();
		_streamPane = new StreamPane();
		_inspectorPane.setRelatedStreamPane(_streamPane);

		// A configuration that carries no tree model falls back to the subclass's default model.
		FlowTreeModel treeModel = parser.getTreeModel();
		if (treeModel==null)
		{
			treeModel = createDefaultTreeModel();
		}

		// The history context found in the tree becomes the initial current context; doSetup later
		// casts it to FlowTreeNode to select it in the tree.
		_historyContext = TreeUtil.getHistoryContext(treeModel);
		_currentContext = _historyContext;
		_treePane = new TreePane(treeModel);

		_filePane = new FilePane();
		_variablePane = new VariablePane();

		// Each of the five connection and flow panes is registered for both tree-selection and
		// inspector events, and later also receives the menu provider and the profile calls, so a
		// new pane of this kind needs all four hookups.
		_connectionPane = new ConnectionPane(this);
		_treePane.addTreeSelectionListener(_connectionPane);
		_inspectorPane.addInspectorPaneListener(_connectionPane);

		_connectionHierarchyPane = new ConnectionHierarchyPane(this);
		_treePane.addTreeSelectionListener(_connectionHierarchyPane);
		_inspectorPane.addInspectorPaneListener(_connectionHierarchyPane);

		_connectionMapPane = new ConnectionMapPane(this);
		_treePane.addTreeSelectionListener(_connectionMapPane);
		_inspectorPane.addInspectorPaneListener(_connectionMapPane);

		_flowHierarchyPane = new FlowHierarchyPane(this);
		_treePane.addTreeSelectionListener(_flowHierarchyPane);
		_inspectorPane.addInspectorPaneListener(_flowHierarchyPane);
		_useFlowPane = new UseFlowPane(this);
		_treePane.addTreeSelectionListener(_useFlowPane);
		_inspectorPane.addInspectorPaneListener(_useFlowPane);

		_debuggerManager = new DebuggerManager();
		// runningStateChanged is ignored; debuggerStateChanged maps status 0 to not debugging and
		// any other status to debugging. For example, a status change from 0 to 1 calls
		// setDebugging(true), which makes grids read-only.
		_debuggerManager.addDebuggerListener(new DebuggerListener()
		{
			public void runningStateChanged(DebuggerEvent e) { }
			public void debuggerStateChanged(DebuggerEvent e)
			{
				setDebugging(e.getDebugger().getStatus() != 0);
			}
		});

		// The backup folder sits under the user directory; mkdir's result is ignored, so an
		// existing folder is reused.
		File backupDir = new File(getUserDir(), "backup");
		backupDir.mkdir();
		_backupManager = new BackupManager(backupDir, 10);

		// These panes and the debugger manager receive every ApplicationEvent sent through
		// fireStateChanged, including the "Debugging" change.
		addApplicationListener(_inspectorPane);
		addApplicationListener(_palettePane);
		addApplicationListener(_variablePane);
		addApplicationListener(_debuggerManager);
		addApplicationListener(_connectionPane);
		addApplicationListener(_connectionHierarchyPane);
		addApplicationListener(_connectionMapPane);
		addApplicationListener(_flowHierarchyPane);
		addApplicationListener(_useFlowPane);

		// One RootContextHandler is shared by the backup manager and, through initMenuProvider, by
		// the search and context-history actions; it is attached to the tree model only after all
		// of them have subscribed.
		RootContextHandler rch = new RootContextHandler();
		rch.addBinderManagerListener(_backupManager);

		MenuProvider menuProvider = getMenuProvider();
		initMenuProvider(menuProvider , rch);

		// Must follow initMenuProvider, because getAction would not find
		// "Application.SearchProperty" before it is registered.
		_searchResultPane = new SearchResultPane(menuProvider.getAction("Application.SearchProperty"));
		_mappingSimulateResultPane = new MappingSimulateResultPane();

		treeModel.addRootContextHandler(rch);
		// The file pane is linked to the tree pane before menus are installed; doContextSwitch
		// relies on this pairing when it toggles the file pane's switch flag.
		_filePane.setTreePane(_treePane);
		_filePane.initMenuProvider(menuProvider);
		_treePane.initMenuProvider(menuProvider);
		_connectionPane.initMenuProvider(menuProvider);
		_connectionHierarchyPane.initMenuProvider(menuProvider);
		_connectionMapPane.initMenuProvider(menuProvider);
		_flowHierarchyPane.initMenuProvider(menuProvider);
		_useFlowPane.initMenuProvider(menuProvider);

		_mainFrame = new MainFrame(this , parser);
	}

	protected void doSetup(ConfigurationParser parser)
	{
		// The frame content manager comes from the overridable factory and joins the application
		// listeners before the main frame finishes its own setup.
		_frameContentManager = createFrameContentManager();
		addApplicationListener(_frameContentManager);
		_mainFrame.doSetup(parser);

		// Selects the starting context in the tree; the cast requires the current context to be a
		// FlowTreeNode.
		_treePane.setSelectedNode((FlowTreeNode)_currentContext);

		// Items queued through addMenuItem before this point are handed to the main frame in the
		// order they were added, and the queue is then discarded.
		if (_addMenuList != null)
		{
			for(int i=0 ; i<_addMenuList.size() ; i++)
			{
				Pair pair = _addMenuList.get(i);
				String target = (String)pair.first;
				Action item = (Action)pair.second;
				_mainFrame.addMenuItem(target , item);
			}
			_addMenuList = null;
		}
	}

	/**
	 * The default implementation delegates to the main frame, so it works only after doInit has
	 * created _mainFrame.
	 */
	protected FrameContentManager createFrameContentManager()
	{
		return _mainFrame.createFrameContentManager();
	}

	protected void setupProfile(UserProfile profile , boolean bFirst)
	{
		// The superclass handles its own settings first; the rest of this method applies the
		// profile to every pane, editor and static helper in this application.
		super.setupProfile(profile , bFirst);

		// On the first setup only, the login and search dialogs are created and stored as shared
		// instances owned by the main frame; collectProfile with bLast true reads these same
		// instances back.
		if (bFirst)
		{
			LoginDialog dlg = new LoginDialog(getMainFrame());
			dlg.setupProfile(profile);
			LoginDialog.setCachedInstance(dlg);

			// The search field's history strings are restored from the "SearchDialog.string" array
			// before the dialog is packed and centered on the main frame.
			SearchDialog searchDialog = new SearchDialog(getMainFrame() , AppConstants.APPLICATION_NAME , 2);
			SearchPanel searchPanel = searchDialog.getSearchPanel();
			searchPanel.setStringItems(profile.getArray("SearchDialog.string"));
			searchDialog.pack();
			searchDialog.setLocationRelativeTo(getMainFrame());

			SearchDialog.setInstance(searchDialog);

			NewFlowDialog.setupProfile(profile);

			ExternalVariablesDialog.setupProfile(profile);
		}

		// Without a stored value the default "Dialog--12" decodes to a plain 12-point Dialog font;
		// the same Font is applied to the inspector, variable and stream panes.
		Font font = Font.decode(profile.getString("Property.font" , "Dialog--12"));
		_inspectorPane.setPropertyFont(font);
		_variablePane.setPropertyFont(font);
		_streamPane.setPropertyFont(font);

		AbstractContext.setupProfile(profile);

		_palettePane.setupProfile(profile);
		_filePane.setupProfile(profile);
		_treePane.setupProfile(profile);
		_connectionPane.setupProfile(profile);
		_connectionHierarchyPane.setupProfile(profile);
		_connectionMapPane.setupProfile(profile);
		_flowHierarchyPane.setupProfile(profile);
		_useFlowPane.setupProfile(profile);

		_backupManager.setupProfile(profile);

		// The history context is checked for null before use, so a tree without one does not stop
		// the rest of the settings from being applied.
		if (_historyContext!=null)
		{
			_historyContext.setupProfile(profile);
		}

		// Only these two panes and the main frame receive bFirst, so they can tell the first setup
		// from a later reapplication.
		_variablePane.setupProfile(profile , bFirst);
		_inspectorPane.setupProfile(profile , bFirst);

		LogItemEditor.setupProfile(profile);
		MacroEditor.setupProfile(profile);
		SpecOutputDialog.setupProfile(profile);

		FrameContentManager.setupProfile(profile);
		SDKUtil.setupProfile(profile);
		SQLPropertyEditor.setupProfile(profile);
		DescriptionFactory.setupProfile(profile);

		DiffCommand.setupProfile(profile);

		_mainFrame.setupProfile(profile , bFirst);

		AspectDialog.setupProfile(profile);
		AspectConfigurePane.setupProfile(profile);
		MappingDumpPane.setupProfile(profile);
	}
	protected void collectProfile(UserProfile profile , boolean bLast)
	{
		// Mirrors setupProfile step for step, so any setting added there needs a matching collect
		// call here to survive a restart.
		super.collectProfile(profile , bLast);

		// The final collect reads the cached login and search dialogs; it depends on setupProfile
		// having run once with bFirst true, which creates them.
		if (bLast)
		{
			LoginDialog dlg = LoginDialog.getCachedInstance();
			dlg.collectProfile(profile);

			SearchDialog searchDialog = SearchDialog.getInstance();
			SearchPanel searchPanel = searchDialog.getSearchPanel();
			profile.set("SearchDialog.string" , searchPanel.getStringItems());

			NewFlowDialog.collectProfile(profile);

			ExternalVariablesDialog.collectProfile(profile);
		}

		// Only the inspector pane's font is stored; the variable and stream panes share it again
		// on the next setupProfile.
		profile.set("Property.font" , DescriptionSettingPanel.fontToStr(_inspectorPane.getPropertyFont()));

		AbstractContext.collectProfile(profile);
		_palettePane.collectProfile(profile);
		_filePane.collectProfile(profile);
		_treePane.collectProfile(profile);
		_connectionPane.collectProfile(profile);
		_connectionHierarchyPane.collectProfile(profile);
		_connectionMapPane.collectProfile(profile);
		_flowHierarchyPane.collectProfile(profile);
		_useFlowPane.collectProfile(profile);

		_backupManager.collectProfile(profile);

		if (_historyContext!=null)
		{
			_historyContext.collectProfile(profile);
		}

		_variablePane.collectProfile(profile);
		_inspectorPane.collectProfile(profile);

		LogItemEditor.collectProfile(profile);
		MacroEditor.collectProfile(profile);
		SpecOutputDialog.collectProfile(profile);

		FrameContentManager.collectProfile(profile);
		SDKUtil.collectProfile(profile);
		SQLPropertyEditor.collectProfile(profile);
		DescriptionFactory.collectProfile(profile);

		DiffCommand.collectProfile(profile);

		_mainFrame.collectProfile(profile , bLast);
		AspectDialog.collectProfile(profile);
		AspectConfigurePane.collectProfile(profile);
		MappingDumpPane.collectProfile(profile);
	}

	/**
	 * Collects the current settings into a new profile (not the last collect), for the option
	 * dialog to edit.
	 */
	public UserProfile collectProfile()
	{
		// Because bLast is false, the login dialog, search dialog and the two dialog classes'
		// static settings are left out of the result.
		UserProfile profile = new UserProfile();
		collectProfile(profile , false);
		return profile;
	}

	/**
	 * Applies an edited profile to the running application (not the first setup).
	 */
	public void setupProfile(UserProfile profile)
	{
		// Because bFirst is false, no dialogs are recreated; fonts, pane settings and static
		// helpers are reapplied from the given profile.
		setupProfile(profile , false);
	}

	public void saveProfile(UserProfile profile)
	{
		// The public variant always merges with the settings already stored on disk.
		saveProfile(profile , true);
	}
	private void saveProfile(UserProfile profile , boolean bMerge)
	{
		File confFile = getUserProfileFile();

		// When merging and the file exists, the stored profile is parsed and the given one is
		// merged into it, and that combined profile is what gets written. A parse failure is
		// printed and the given profile is written unmerged.
		if (bMerge && confFile.exists())
		{

			try
			{
				ConfigurationParser configParser = new ConfigurationParser(ClientPathManager.getUserProfileDir());
				configParser.parse(confFile);
				UserProfile profile2 = configParser.getUserProfile();
				profile2.merge(profile);
				profile = profile2;
			}
			catch (IOException e){ e.printStackTrace(); }
			catch (ParseException e){ e.printStackTrace(); }
		}

		// The file holds both the profile and the current tree model, so every save also rewrites
		// the tree configuration.
		ConfigurationSerializer ser = new ConfigurationSerializer();
		ser.addUserProfile(profile);
		ser.addTreeModel(_treePane.getTreeModel());

		try
		{
			ser.saveToFile(confFile);
		}
		catch (IOException e){ e.printStackTrace(); }
	}

	/**
	 * Registers each action under a string key; other code finds actions by these keys through
	 * getAction (for example "Application.SearchProperty" in doInit and "Application.DebugFlow" in
	 * setDebugging), so renaming a key breaks those lookups.
	 */
	protected void initMenuProvider(MenuProvider provider , RootContextHandler rch)
	{
		provider.addMenuItem("Application.NewProject" , new NewProjectAction());
		provider.addMenuItem("Application.ConnectServer" , new ConnectServerAction());

		provider.addMenuItem("Application.ConnectDirectory" , new ConnectDirectoryAction());


		provider.addMenuItem("Application.NewFunctionLib" , new NewFunctionLibAction());
		provider.addMenuItem("Application.NewFunction" , new NewFunctionAction());
		provider.addMenuItem("Application.NewFile" , new NewFileAction());
		provider.addMenuItem("Application.NewDirectory" , new MkdirAction());
		provider.addMenuItem("Application.UpDirectory" , new UpDirAction());
		provider.addMenuItem("Application.FileRefresh" , new RefreshAction());
		provider.addMenuItem("Application.NewExternalVariables" , new NewExternalVariablesAction());
		provider.addMenuItem("Application.NewAspectOrientated" , new NewAspectAction(true));

		// The save action listens to the inspector pane, so its state follows edits made there.
		SaveCurrentAction saveAction = new SaveCurrentAction();
		provider.addMenuItem("Application.SaveCurrent" , saveAction);
		_inspectorPane.addInspectorPaneListener(saveAction);

		provider.addMenuItem("Application.BackupCurrent" , new BackupAction());
		provider.addMenuItem("Application.ImportTemplate" , new ImportTemplateAction());
		provider.addMenuItem("Application.CloseAll" , new CloseAllAction());
		provider.addMenuItem("Application.CloseCurrent" , new CloseCurrentAction());
		provider.addMenuItem("Application.NewFlow" , new NewFlowAction());
		provider.addMenuItem("Application.LoadLocalFile" , new LoadLocalFileAction());

		provider.addMenuItem("Application.Undo" , new UndoAction());
		provider.addMenuItem("Application.Redo" , new RedoAction());
		provider.addMenuItem("Flow.EditSystemVariables" , new EditSystemVariablesAction());

		// The search action hears home-node events through the shared RootContextHandler.
		SearchPropertyAction searchAction = new SearchPropertyAction();
		provider.addMenuItem("Application.SearchProperty" , searchAction);
		rch.addHomeNodeListener(searchAction);

		// One history action listens both to application events and to the root context handler,
		// and exposes separate previous and next actions for the menus.
		ContextHistoryAction historyAction = new ContextHistoryAction(20);
		addApplicationListener(historyAction);
		rch.addBinderManagerListener(historyAction);
		provider.addMenuItem("Application.PreviousContext" , historyAction.getPreviousAction());
		provider.addMenuItem("Application.NextContext" , historyAction.getNextAction());

		// Copy, cut and paste come from one SelectionAction instance, which is also stored in
		// SingletonMap under its class name so other code can reach that same instance.
		SelectionAction selectionAction = new SelectionAction();
		addApplicationListener(selectionAction);
		provider.addMenuItem("Application.CopySelection" , selectionAction.getCopyAction());
		provider.addMenuItem("Application.CutSelection" , selectionAction.getCutAction());
		provider.addMenuItem("Application.PasteSelection" , selectionAction.getPasteAction());
		SingletonMap.put(SelectionAction.class.getName(), selectionAction);

		provider.addMenuItem("Application.SelectAll" , new SelectAllAction());

		provider.addMenuItem("Application.CompileAllFlow" , new CompileAllFlowAction());
		provider.addMenuItem("Application.CompileFlow" , new CompileFlowAction());
		provider.addMenuItem("Application.ExecuteFlow" , new ExecuteFlowAction());
		provider.addMenuItem("Application.DebugFlow" , new DebugFlowAction());
		provider.addMenuItem("Application.ExecuteByBrowser" , new ExecuteByBrowserAction());

		provider.addMenuItem("Application.Configuration" , new ConfigurationAction());
		provider.addMenuItem("Application.EditPalette" , new EditPaletteAction());
		provider.addMenuItem("Application.InitPalette" , new InitializePaletteAction(_palettePane));
		provider.addMenuItem("Tool.WebMacroRecorder" , new ExternalAppAction("WebMacro Recorder.exe" , "WebMacro24.png"));
		provider.addMenuItem("Tool.LogViewer" , new ExternalAppAction(LogApp.class , "LogViewer24.png"));
		provider.addMenuItem("Tool.DbSpecification" , new ExternalAppAction(com.pelvonia.tool.report.ui.MainFrame.class , "dbspecification24.png"));
		provider.addMenuItem("Application.DownloadJar" , new DownloadJarAction());
		provider.addMenuItem("Application.UninstallJar" , new UninstallJarAction());
		provider.addMenuItem("Application.SpecDocument" , new SpecOutputAction());
		provider.addMenuItem("Tool.ExternalJar" , new ExtJarGetPutAction());

		provider.addMenuItem("View.FSMC" , new OpenFSMCAction());

		// Every entry of the debugger manager's action map is registered under its own key; the
		// raw map entries are cast to String keys and Action values.
		for (Iterator it=_debuggerManager.getActionMap().entrySet().iterator(); it.hasNext();)
		{
			Map.Entry entry = (Map.Entry)it.next();
			String key = (String) entry.getKey();
			Action action = (Action)entry.getValue();
			provider.addMenuItem(key , action);
		}

		provider.addMenuItem("Application.About" , new ShowAboutAction());
		provider.addMenuItem("Application.Help" , new ShowHelpAction());
		provider.addMenuItem("Application.Adn" , new ShowUrlAction(UI.ADN_URL));
		provider.addMenuItem("Application.AdnFaq" , new ShowUrlAction(UI.ADN_FAQ));
		provider.addMenuItem("Application.TemplateSquare" , new ShowUrlAction(UI.TEMPLATE_SQUARE));
		provider.addMenuItem("Application.ProductBlog" , new ShowUrlAction(UI.PRODUCT_BLOG));
		provider.addMenuItem("Application.MakeHelpIndex" , new MakeHelpIndexAction());
		provider.addMenuItem("Application.ShowErrorLog" , new ShowErrorLogAction());
	}

	public JFrame getMainFrame()
	{
		return _mainFrame;
	}

	protected void doContextSwitch(Context oldContext , Context newContext)
	{
		// The global undo manager follows the context switch, so undo and redo act on the new
		// context.
		UndoManager.setCurrentUndoManager(newContext.getUndoManager());

		if (newContext.getRelatedNode() != null)
		{

			// The file pane's tree-selection switching is turned off while the tree selects the
			// related node and turned back on afterwards, so this selection does not start a
			// second switch through the file pane.
			_filePane.setSwitchByTreeSelection(false);
			_treePane.setSelectedNode(newContext.getRelatedNode());
			_filePane.setSwitchByTreeSelection(true);
		}
	}

	private void fireStateChanged(String propName , Object oldValue , Object newValue)
	{
		// Nothing is built when no ApplicationListener is registered; otherwise every listener
		// receives the same event object in array order.
		ApplicationListener[] listeners = _listenerList.getListeners(ApplicationListener.class);

		if (listeners == null || listeners.length == 0) return;

		ApplicationEvent event = new ApplicationEvent(this , propName , oldValue , newValue);

		for (int i=0 ; i<listeners.length ; i++)
		{
			listeners[i].stateChanged(event);
		}
	}

	public void checkPalette()
	{
		// The reset, the dialog and the save happen only when check returns true; the palette is
		// then written to the file set in doInit, or not at all if that file is null.
		PaletteChecker checker = new PaletteChecker(_paletteManager);
		if (checker.check())
		{
			getPalettePane().reset();
			checker.showDialog(getMainFrame());

			try
			{
				File confFile = _paletteManager.getFile();
				if (confFile != null)
				{
					new PaletteSerializer(_paletteManager).saveToFile(confFile);
				}
			}
			catch(IOException e){ e.printStackTrace(); }
		}
	}

	public void postMessage(Message msg)
	{
		// Messages go to the main frame, so this must not be called before doInit.
		_mainFrame.postMessage(msg);
	}

	private boolean confirmClose()
	{
		// Walks the top-level tree nodes: open files under each HistoryContext are closed, and
		// connected HomeNodes are disconnected.
		FlowTreeModel model = _treePane.getTreeModel();

		for (int i=0 ; i<model.getChildCount() ; i++)
		{
			Object node = model.getChild(i);

			if (node instanceof HistoryContext)
			{
				Iterator it = new FlowTreeNodeIterator((HistoryContext)node);
				// Open files are collected first and closed afterwards, so the iterator finishes
				// before any close runs.
				List list = null;

				while (it.hasNext())
				{
					Object o = it.next();

					if (o instanceof FileNode)
					{
						FileNode fn = (FileNode)o;
						if (fn.isOpened())
						{
							if (list==null) list = new ArrayList();
							list.add(fn);
						}
					}
				}
				if (list != null)
				{
					for (int j=0 ; j<list.size() ; j++)
					{
						FileNode fn = (FileNode)list.get(j);
						FileCloseAction closeAction = new FileCloseAction(fn);

						// The first refused close stops the whole check. For example, with three
						// open files where the second is refused, the first stays closed, the
						// third is never asked, and false is returned.
						if (!closeAction.doAction())
						{
							return false;
						}
					}
				}
			}

			if (node instanceof HomeNode)
			{
				HomeNode hn = (HomeNode)node;
				if (hn.isConnected())
				{
					// A failed disconnect cancels closing in the same way.
					if (!HomeNodeMenu.DisconnectAction.disconnect(hn))
					{
						return false;
					}
				}
			}
		}

		return true;
	}

	public boolean isDebugging()
	{
		return _bDebugging;
	}

	public void setDebugging(boolean b)
	{
		// Repeating the current value does nothing, so listeners hear only real transitions.
		if (b != _bDebugging)
		{
			Boolean oldValue = _bDebugging;
			_bDebugging = b;

			// When debugging ends, every flow panel the debug action used has its debugger info
			// reset.
			if (oldValue)
			{
				DebugFlowAction action = (DebugFlowAction)getMenuProvider().getAction("Application.DebugFlow");

				for (FlowPanel panel : action.getUsedFlowPanelList())
				{
					panel.initDebuggerInfo();
				}
			}

			// Grids are read-only while debugging and editable again afterwards.
			GridPanel.setEditableStatic(!b);

			// Listeners receive ("Debugging", old, new); for example, leaving debugging sends true
			// then false.
			fireStateChanged("Debugging" , oldValue , Boolean.valueOf(_bDebugging));

		}
	}

	protected boolean checkExit()
	{
		// A running debugger is stopped before anything else, so files can then be closed.
		if (isDebugging())
		{
			Debugger debugger = getDebuggerManager().getCurrentDebugger();
			if (debugger != null)
			{
				debugger.stop();
			}
		}

		if (!confirmClose())
		{
			return false;
		}

		// The final profile is saved with bMerge false, replacing the stored file with a complete
		// collect; this happens before super.checkExit, so it is saved even if the superclass then
		// cancels.
		UserProfile profile = new UserProfile();
		collectProfile(profile , true);
		saveProfile(profile , false);

		return super.checkExit();
	}

	protected void onApplicationExit(boolean exit)
	{
		// With exit true the JVM ends; otherwise only the main frame is hidden and disposed.
		if (exit)
		{
			System.exit(0);
		}
		else
		{
			JFrame frame = getMainFrame();
			frame.setVisible(false);
			frame.dispose();
		}
	}

	/**
	 * Commits any in-progress edit in the inspector, variable and stream panes; cancelEditing
	 * below discards the edit in the same three panes instead.
	 */
	public void stopEditing()
	{
		getInspectorPane().stopEditing();
		getVariablePane().stopEditing();
		getStreamPane().stopEditing();
	}

	public void cancelEditing()
	{
		getInspectorPane().cancelEditing();
		getVariablePane().cancelEditing();
		getStreamPane().cancelEditing();
	}

	/**
	 * Items are only queued here; doSetup adds them to the main frame.
	 */
	public void addMenuItem(String target , Action item)
	{
		if (_addMenuList == null)
		{
			_addMenuList = new ArrayList();
		}

		_addMenuList.add(new Pair(target , item));
	}

	/**
	 * The same color goes to both the connection pane and the file pane.
	 */
	public void setServerBackgroundColor(Color color)
	{
		getConnectionPane().setServerBackgroundColor(color);
		getFilePane().setServerBackgroundColor(color);
	}

	/**
	 * Entry point. It starts logging, runs the user folder's setup (MigrationTool: the first start's,
	 * or the one Application setup or Language change asked for), applies the look-and-feel option,
	 * constructs a ServerDesignerApp behind a splash window, then shows the main frame.
	 */
	public static void main(String[] args)
	{
		try
		{
			// A logging setup failure is printed and startup continues.
			Logger.initialize("flow-designer");
			AConfigurator.configure(new NullAppender());
		}
		catch (LogException e)
		{
			e.printStackTrace();
		}

		// The start time feeds the startup message; for example, a start at 1000 ms that ends at
		// 3500 ms posts "Application started: 2500ms".
		long startTime = System.currentTimeMillis();

		// The user folder's setup runs before any look-and-feel or window work.
		MigrationTool.setup(args);

		CommandLineOption op = new CommandLineOption(args);
		setupUI(op.getOption("laf"));

		DesignerApp app;
		SplashWindow splash = new SplashWindow();

		// The finally block hides and disposes the splash even when construction throws; the
		// exception then propagates, so the lines below run only with a fully constructed app.
		try
		{
			splash.setVisible(true);
			app = new ServerDesignerApp();
		}
		finally
		{
			splash.setVisible(false);
			splash.dispose();
		}

		app.getMainFrame().setVisible(true);

		// The palette check is queued on the event thread after the frame is shown, so its dialog
		// can appear over the visible main frame.
		SwingUtilities.invokeLater(new Runnable() { public void run() { app.checkPalette(); }});

		app.postMessage(new Message("Application started: " + (System.currentTimeMillis() - startTime) + "ms"));
	}
}
