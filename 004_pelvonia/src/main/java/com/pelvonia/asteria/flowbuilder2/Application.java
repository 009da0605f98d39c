package com.pelvonia.asteria.flowbuilder2;

import com.pelvonia.asteria.communication.LicenseInfo;
import com.pelvonia.asteria.flowbuilder2.base.MetaDataParser;
import com.pelvonia.asteria.flowbuilder2.component.ComponentManager;
import com.pelvonia.asteria.flowbuilder2.component.ComponentMetaDataParser;
import com.pelvonia.asteria.flowbuilder2.component.ComponentPropertyFactory;
import com.pelvonia.asteria.flowbuilder2.config.ConfigurationParser;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionManager;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionMetaDataParser;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.core.GridPanel;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationEvent;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationListener;
import com.pelvonia.asteria.flowbuilder2.event.ParserEvent;
import com.pelvonia.asteria.flowbuilder2.event.ParserListener;
import com.pelvonia.asteria.flowbuilder2.flow.FlowPanel;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectManager;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLib;
import com.pelvonia.asteria.flowbuilder2.function.FunctionManager;
import com.pelvonia.asteria.flowbuilder2.function.FunctionMetaDataParser;
import com.pelvonia.asteria.flowbuilder2.function.FunctionPropertyFactory;
import com.pelvonia.asteria.flowbuilder2.jar.JarManager;
import com.pelvonia.asteria.flowbuilder2.mapper.MapperContainer;
import com.pelvonia.asteria.flowbuilder2.menu.MenuProvider;
import com.pelvonia.asteria.flowbuilder2.message.Message;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryPropertyEditor;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.stream.StreamMetaData;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldTableModel;
import com.pelvonia.asteria.gui.network.ProxySetting;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.util.ClientPathManager;
import com.pelvonia.asteria.gui.util.FileChooserUtil;
import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.gui.hint.HintManager;
import com.pelvonia.gui.namedef.NameDefList;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.UIManager;
import javax.swing.event.EventListenerList;

/**
 * Base of the desktop programs. The constructor reads the configuration and the user profile,
 * loads the component, function and connection definitions, and then lets the subclass build its
 * window (doInit), apply the profile (setupProfile) and finish (doSetup). There is one instance per
 * process, reached through getInstance.
 */
public abstract class Application implements ParserListener {
	private static Application INSTANCE;

	public static Application getInstance() {
		return INSTANCE;
	}

	/** The context being edited; null when none is. */
	protected Context _currentContext = null;
	protected EventListenerList _listenerList = new EventListenerList();

	private File _baseDir;
	private MenuProvider _menuProvider;
	private HintManager _hintManager;
	private ProxySetting _proxySetting = new ProxySetting();
	private ComponentManager _componentManager;
	private FunctionManager _functionManager;
	private ConnectionManager _connectionManager;
	private NameDefList _systemVarDef;
	/** Messages met during start-up; posted once the window exists, then set to null. */
	private List<Message> _startupMessages = new ArrayList<Message>();

	protected Application(File baseDir) {
		INSTANCE = this;
		_baseDir = baseDir;
		_menuProvider = new MenuProvider(this);

		copyShippedConf(getConfDir());
		copyShipped(ClientPathManager.getResDir(), "resources/", SHIPPED_RESOURCES);
		copyShipped(ClientPathManager.getDocsDir(), "docs/", SHIPPED_DOCS);
		ConfigurationParser parser = new ConfigurationParser(getConfDir());
		parser.addParserListener(this);
		parseConfiguration(parser, new File(getConfDir(), AppConstants.APPCONF_FILENAME));
		// The user file holds the tree and the user's own settings; it is read last so its values win.
		parseConfiguration(parser, getUserProfileFile());

		_systemVarDef = parser.getSystemVarDef();
		StreamMetaData.setInstanceMap(parser.getStreamMap());
		Project.setDefaultMetaData(parser.getProjectMetaData());
		FunctionLib.setDefaultMetaData(parser.getFunctionLibMetaData());

		loadDefinitions(parser, this);

		_hintManager = new HintManager(parser.getTargetNamespace(),
				new File(getConfDir(), AppConstants.HINT_DEFINE_FILENAME));
		_hintManager.setDialogTitle(getApplicationName());

		doInit(parser, this);
		_hintManager.setOwnerFrame(getMainFrame());

		setupProfile(parser.getUserProfile(), true);
		doSetup(parser);

		if (_currentContext == null) {
			setCurrentContext(getDefaultContext());
		}

		List<Message> list = _startupMessages;
		_startupMessages = null;
		for (int i = 0; i < list.size(); i++) {
			postMessage(list.get(i));
		}
	}

	// ------------------------------------------------------------------ messages

	public void postMessage(String msg) {
		postMessage(msg, Message.INFO);
	}

	/** type is Message.INFO, WARNING or ERROR. */
	public void postMessage(String msg, int type) {
		Message m = new Message(msg, type);
		if (_startupMessages != null) {
			_startupMessages.add(m);
		} else {
			postMessage(m);
		}
	}

	public void postMessage(Throwable e) {
		postMessage(e.toString(), Message.ERROR);
	}

	/** Posts the builder message of the given code, formatted with arg. */
	public void postMessage(int code, Object arg) {
		postMessage(code, arg, Message.INFO);
	}

	public void postMessage(int code, Object arg, int type) {
		postMessage(BuilderInfo.getInstance().getFormatString(code, arg), type);
	}

	/** Parser warnings are posted as warnings. */
	public void onWarning(ParserEvent e) {
		postMessage(e.getMessage(), Message.WARNING);
	}

	/** Parser errors are posted as errors. */
	public void onError(ParserEvent e) {
		postMessage(e.getMessage(), Message.ERROR);
	}

	private void parseConfiguration(ConfigurationParser parser, File f) {
		if (!f.exists()) {
			return;
		}
		try {
			parser.parse(f);
		} catch (IOException e) {
			postMessage(f + ": " + e.getMessage(), Message.ERROR);
		} catch (ParseException e) {
			postMessage(f + ": " + e.getMessage(), Message.ERROR);
		}
	}

	/**
	 * Extracts the definitions of the installed jars into the conf directory, then reads every
	 * component (.xsc), function (.xmf) and connection (.xcn) definition there into the shared
	 * managers.
	 */
	private void loadDefinitions(ConfigurationParser config, ParserListener listener) {
		try {
			new JarManager(new File(_baseDir, "lib/flowlib"), getConfDir(),
					new File(_baseDir, "docs/reference")).execute();
			// the component jars of the install folder, which the engines scan as well
			new JarManager(new File(PathManager.getSystemLibraryPath(), "components"), getConfDir(),
					new File(_baseDir, "docs/reference")).execute();
		} catch (IOException e) {
			postMessage(e);
		}

		_componentManager = new ComponentManager();
		_functionManager = new FunctionManager();
		_connectionManager = new ConnectionManager();

		ComponentMetaDataParser componentParser =
				new ComponentMetaDataParser(new ComponentPropertyFactory(config.getChoiceItemMap()));
		componentParser.addParserListener(listener);
		FunctionMetaDataParser functionParser =
				new FunctionMetaDataParser(new FunctionPropertyFactory(config.getChoiceItemMap()));
		functionParser.addParserListener(listener);
		ConnectionMetaDataParser connectionParser =
				new ConnectionMetaDataParser(new ComponentPropertyFactory(config.getChoiceItemMap()));
		connectionParser.addParserListener(listener);

		MetaDataParser parser = new MetaDataParser();
		parser.addParserListener(listener);
		parser.addParser("Component", _componentManager, componentParser);
		parser.addParser("Function", _functionManager, functionParser);
		parser.addParser("Connection", _connectionManager, connectionParser);

		File[] files = getConfDir().listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".xsc") || name.endsWith(".xmf") || name.endsWith(".xcn");
			}
		});
		if (files != null) {
			Arrays.sort(files);
			for (int i = 0; i < files.length; i++) {
				parser.parse(files[i]);
			}
		}

		ComponentManager.setInstance(_componentManager);
		FunctionManager.setInstance(_functionManager);
		ConnectionManager.setInstance(_connectionManager);
	}

	/** The conf defines shipped in the jar (resource folder conf beside this class). */
	private static final String[] SHIPPED_CONF = {
		AppConstants.APPCONF_FILENAME, "MenuDefine.xconf", "PitmanMenu.xconf", "FlowDiffMenu.xconf",
		"FlowMergeMenu.xconf", "PaletteDefine.xconf", AppConstants.HINT_DEFINE_FILENAME, "xfp-convert.xsl",
		"wizard/logo.gif", "wizard/Pelvonia/default.xwz", "wizard/Pelvonia/ReadTable.xfp",
		"wizard/Pelvonia/templates.xwz", "wizard/Pelvonia/WriteTable.xfp", "wizard/Pelvonia/SortRecords.xfp",
		"wizard/Pelvonia/ReadKintoneApp.xfp", "wizard/Pelvonia/OpenApi.xfp",
		"sdk/Component.java", "sdk/Component.xsc", "sdk/Function.java", "sdk/MultiOutputFunction.java",
		"sdk/Function.xmf", "sdk/build.xml", "sdk/version.xml",
		"spec/macro.vm", "spec/index.vm", "spec/index_navi.vm", "spec/diff_navi.vm", "spec/list.vm",
		"spec/project.vm", "spec/flow.vm", "spec/funclib.vm", "spec/function.vm", "spec/projectDiff.vm",
		"spec/funclibDiff.vm", "spec/exvar.vm", "spec/defset.vm", "spec/triggers.vm", "spec/connections.vm",
		"spec/history.vm", "spec/statistics.vm", "spec/spec.css"
	};

	/**
	 * First start: copies each shipped conf define that the user's conf folder lacks into it, so
	 * the user's own edits there are kept.
	 */
	public static void copyShippedConf(File confDir) {
		copyShipped(confDir, "conf/", SHIPPED_CONF);
	}

	/** The resources shipped in the jar (resource folder resources beside this class): the regular expression editor's samples. */
	private static final String[] SHIPPED_RESOURCES = { "Regexp/Regexp.txt" };

	/**
	 * The help shipped in the jar (resource folder docs beside this class): the page Help > Help
	 * opens and the templates Help > Make Help Index writes its pages with.
	 */
	private static final String[] SHIPPED_DOCS = {
		"flow/designer/index.html", "flow/designer/componentList.vm", "flow/designer/functionList.vm",
		"flow/designer/componentIndex.vm", "flow/designer/functionIndex.vm", "flow/designer/mainList.vm",
		"flow/designer/flowservice/topic_connection_set.vm", "flow/designer/flowservice/topic_flowelement.vm",
		"flow/designer/reference/component/componentAll.html", "flow/designer/reference/function/functionAll.html",
		"flow/mc/index.vm"
	};

	private static void copyShipped(File dir, String folder, String[] names) {
		for (int i = 0; i < names.length; i++) {
			File f = new File(dir, names[i]);
			InputStream is = Application.class.getResourceAsStream(folder + names[i]);
			if (f.exists() || is == null) {
				continue;
			}
			f.getParentFile().mkdirs();
			try {
				try {
					Files.copy(is, f.toPath());
				} finally {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// ------------------------------------------------------------------ parts of the subclass

	public abstract String getApplicationName();

	public abstract JFrame getMainFrame();

	public abstract void postMessage(Message msg);

	/** Builds the window and panes; runs before the profile is applied. */
	protected abstract void doInit(ConfigurationParser parser, ParserListener listener);

	/** Finishes start-up after the profile has been applied. */
	protected abstract void doSetup(ConfigurationParser parser);

	/** The context made current when start-up left none. May be null. */
	protected abstract Context getDefaultContext();

	/** Called after the current context changed and before listeners hear of it. */
	protected abstract void doContextSwitch(Context oldContext, Context newContext);

	// ------------------------------------------------------------------ directories

	public File getBaseDir() {
		return _baseDir;
	}

	public File getConfDir() {
		return new File(_baseDir, ClientPathManager.PATH_CONF);
	}

	public File getDataDir() {
		File dir = new File(_baseDir, ClientPathManager.PATH_DATA);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	public File getInstallConfDir() {
		return ClientPathManager.getInstallConfDir();
	}

	public File getWorkDir() {
		File dir = ClientPathManager.getWorkDir();
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	public File getUserDir() {
		File dir = ClientPathManager.getUserProfileDir();
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	public static File getUserProfileFile(String filename) {
		return new File(ClientPathManager.getUserProfileDir(), filename);
	}

	public File getUserProfileFile() {
		return getUserProfileFile(AppConstants.USERCONF_FILENAME);
	}

	// ------------------------------------------------------------------ shared services

	public MenuProvider getMenuProvider() {
		return _menuProvider;
	}

	public HintManager getHintManager() {
		return _hintManager;
	}

	public ProxySetting getProxySetting() {
		return _proxySetting;
	}

	public ComponentManager getComponentManager() {
		return _componentManager;
	}

	public FunctionManager getFunctionManager() {
		return _functionManager;
	}

	/**
	 * Returns the name and display name of every loaded connection type, for the help pages.
	 */
	public List<com.pelvonia.asteria.flowengine2.util.HelpUtil.ConnectionInfo> getConnectionInfoList() {
		List<com.pelvonia.asteria.flowengine2.util.HelpUtil.ConnectionInfo> ret =
				new ArrayList<com.pelvonia.asteria.flowengine2.util.HelpUtil.ConnectionInfo>();
		for (Object o : _connectionManager.getMetaDataList()) {
			com.pelvonia.asteria.flowbuilder2.connection.ConnectionMetaData meta =
					(com.pelvonia.asteria.flowbuilder2.connection.ConnectionMetaData) o;
			ret.add(new com.pelvonia.asteria.flowengine2.util.HelpUtil.ConnectionInfo(meta.getName(), meta.getDisplayName()));
		}
		return ret;
	}

	public ConnectionManager getConnectionManager() {
		return _connectionManager;
	}

	public NameDefList getSystemVarDef() {
		return _systemVarDef;
	}

	/**
	 * Whether the server of the current root context grants the named licence. Where the current
	 * root context carries no licence information, nothing is restricted, as elsewhere in the
	 * designer.
	 */
	public boolean hasLicense(String license) {
		RootContext rc = getCurrentRootContext();
		if (rc != null) {
			LicenseInfo info = rc.getLicenseInfo();
			if (info != null) {
				return info.hasLicense(license);
			}
		}
		return true;
	}

	// ------------------------------------------------------------------ contexts

	public Context getCurrentContext() {
		return _currentContext;
	}

	public RootContext getCurrentRootContext() {
		return _currentContext == null ? null : _currentContext.getRootContext();
	}

	/**
	 * Makes the context current. Setting the current one again does nothing; otherwise the
	 * subclass follows it and then every listener's switchContext hears old and new context.
	 */
	public void setCurrentContext(Context context) {
		if (context == _currentContext) {
			return;
		}
		Context old = _currentContext;
		_currentContext = context;
		doContextSwitch(old, context);

		ApplicationListener[] listeners = _listenerList.getListeners(ApplicationListener.class);
		if (listeners.length == 0) {
			return;
		}
		ApplicationEvent event = new ApplicationEvent(this, "Context", old, context);
		for (int i = 0; i < listeners.length; i++) {
			listeners[i].switchContext(event);
		}
	}

	public void addApplicationListener(ApplicationListener l) {
		_listenerList.add(ApplicationListener.class, l);
	}

	public void removeApplicationListener(ApplicationListener l) {
		_listenerList.remove(ApplicationListener.class, l);
	}

	// ------------------------------------------------------------------ editing state

	public boolean isDebugging() {
		return false;
	}

	/** Commits the value being edited in any editor; the base has no editors. */
	public void stopEditing() {
	}

	/** Drops the value being edited in any editor; the base has no editors. */
	public void cancelEditing() {
	}

	// ------------------------------------------------------------------ profile

	protected void setupProfile(UserProfile profile, boolean bFirst) {
		_proxySetting.setupProfile(profile);
		GridPanel.setupProfile(profile);
		FlowPanel.setupProfile(profile);
		MapperContainer.setupProfile(profile);
		ProjectManager.setupProfile(profile);
		FileChooserUtil.setupProfile(profile);
		FieldTableModel.setupProfile(profile);
		CategoryPropertyEditor.setupProfile(profile);
		String[] skip = profile.getArray("Hint.skip");
		if (skip != null) {
			for (int i = 0; i < skip.length; i++) {
				_hintManager.setSkipHint(skip[i], true);
			}
		}
	}

	protected void collectProfile(UserProfile profile, boolean bLast) {
		_proxySetting.collectProfile(profile);
		GridPanel.collectProfile(profile);
		FlowPanel.collectProfile(profile);
		MapperContainer.collectProfile(profile);
		ProjectManager.collectProfile(profile);
		FileChooserUtil.collectProfile(profile);
		FieldTableModel.collectProfile(profile);
		CategoryPropertyEditor.collectProfile(profile);
		profile.set("Hint.skip", _hintManager.getSkipHints());
	}

	// ------------------------------------------------------------------ exit

	/** Ends the process when the subclass agrees. */
	public void exit() {
		exit(true);
	}

	/**
	 * Closes the application when checkExit agrees: work files are deleted and then the process
	 * ends (bExit) or only the main window is closed. Returns false when the exit was refused.
	 */
	public boolean exit(boolean bExit) {
		if (!checkExit()) {
			return false;
		}
		deleteWorkFiles();
		onApplicationExit(bExit);
		return true;
	}

	/** Whether the application may close; editors are committed first. */
	protected boolean checkExit() {
		stopEditing();
		return true;
	}

	/** Deletes everything in the work directory. */
	protected void deleteWorkFiles() {
		File[] list = ClientPathManager.getWorkDir().listFiles();
		if (list == null) {
			return;
		}
		for (int i = 0; i < list.length; i++) {
			FileUtil.deleteRecursive(list[i]);
		}
	}

	protected void onApplicationExit(boolean exit) {
		if (exit) {
			System.exit(0);
		} else {
			JFrame frame = getMainFrame();
			frame.setVisible(false);
			frame.dispose();
		}
	}

	// ------------------------------------------------------------------ look and feel

	/**
	 * Sets the look and feel named on the command line: "system" or none for the platform's,
	 * "cross" or "metal" for the cross-platform one, else a look-and-feel class name.
	 */
	public static void setupUI(String laf) {
		String className;
		if (laf == null || laf.length() == 0 || "system".equalsIgnoreCase(laf)) {
			className = UIManager.getSystemLookAndFeelClassName();
		} else if ("cross".equalsIgnoreCase(laf) || "metal".equalsIgnoreCase(laf)) {
			className = UIManager.getCrossPlatformLookAndFeelClassName();
		} else {
			className = laf;
		}
		try {
			UIManager.setLookAndFeel(className);
			// jide-oss looks its per-class-loader defaults up under this loader; without it the
			// lookup asks sun.reflect.Reflection, which Java 17 no longer has.
			UIManager.put("ClassLoader", Application.class.getClassLoader());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
