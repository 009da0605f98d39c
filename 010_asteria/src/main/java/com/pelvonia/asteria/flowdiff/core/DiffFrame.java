/*
 * Builds the main window of a diff tool that compares two saved project or function-library files
 * side by side. The constructor creates the inspector, stream, variable, diff-list and report
 * panes and the workspace. setup() then docks those panes as frames, registers the menu actions,
 * builds the command bars and restores a layout. openDiff parses both files, binds them to one
 * shared DiffContext in read-only mode and hands the resulting diff to the workspace; closeDiff
 * clears it again. Selecting in the diff list or pressing in either side's panel moves the current
 * context, inspector and report pane together, and a double click on a component opens its mapping
 * diff.
 */
package com.pelvonia.asteria.flowdiff.core;

import com.pelvonia.asteria.flowbuilder2.AppConstants;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.config.ConfigurationParser;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.core.GridPanel;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationEvent;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectContext;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectParser;
import com.pelvonia.asteria.flowbuilder2.frame.FrameContent;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLib;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibContext;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibParser;
import com.pelvonia.asteria.flowbuilder2.menu.MenuProvider;
import com.pelvonia.asteria.flowbuilder2.menu.dock.FrameViewAction;
import com.pelvonia.asteria.flowbuilder2.menu.dock.LoadLayoutAction;
import com.pelvonia.asteria.flowbuilder2.property.inspector.InspectorPane;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.stream.StreamPane;
import com.pelvonia.asteria.flowbuilder2.util.FrameAdapter;
import com.pelvonia.asteria.flowbuilder2.util.MenuActiveByAlt;
import com.pelvonia.asteria.flowbuilder2.variable.VariablePane;
import com.pelvonia.asteria.flowdiff.DiffApp;
import com.pelvonia.asteria.flowdiff.context.DiffContext;
import com.pelvonia.asteria.flowdiff.diff.BaseHolderDiff;
import com.pelvonia.asteria.flowdiff.diff.BaseObjectDiff;
import com.pelvonia.asteria.flowdiff.diff.ComponentDiff;
import com.pelvonia.asteria.flowdiff.diff.FlowDiff;
import com.pelvonia.asteria.flowdiff.diff.FunctionLibDiff;
import com.pelvonia.asteria.flowdiff.diff.MappingsDiff;
import com.pelvonia.asteria.flowdiff.diff.ProjectDiff;
import com.pelvonia.asteria.flowdiff.diff.PropertyEditableDiff;
import com.pelvonia.asteria.flowdiff.list.DiffListPane;
import com.pelvonia.asteria.flowdiff.menu.CloseDiffAction;
import com.pelvonia.asteria.flowdiff.menu.IgnoreDescriptionAction;
import com.pelvonia.asteria.flowdiff.menu.IgnoreLinkAction;
import com.pelvonia.asteria.flowdiff.menu.IgnoreLocationAction;
import com.pelvonia.asteria.flowdiff.menu.OpenDiffAction;
import com.pelvonia.asteria.flowdiff.menu.OutputFileAction;
import com.pelvonia.asteria.flowdiff.menu.SyncMapperAction;
import com.pelvonia.asteria.flowdiff.report.ReportPane;
import com.pelvonia.asteria.flowdiff.report.ReportPaneMenu;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.util.ClientPathManager;
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.gui.property.inspector.PropertyEditable;
import com.pelvonia.swing.menu.CommandBarParser;
import com.pelvonia.swing.menu.IconProvider;
import com.pelvonia.swing.menu.ParseException;
import com.jidesoft.action.CommandBar;
import com.jidesoft.action.DefaultDockableBarDockableHolder;
import com.jidesoft.action.DockableBarManager;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.DockingManager;

import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class DiffFrame extends DefaultDockableBarDockableHolder
{
	/**
	 * The same file name serves two places: setup() reads the copy in the user profile first, then
	 * the one in the configuration directory, while saveLayout() writes only the user-profile
	 * copy.
	 */
	public static final String LAYOUT_FILENAME = "flowdiff.layout";
	
	private DiffApp _app;

	private InspectorPane _inspectorPane;
	private StreamPane _streamPane;
	private VariablePane _variablePane;
	private DiffListPane _listPane;
	private ReportPane _reportPane;
	
	/**
	 * One listener instance is shared by both panels of every DualPane built in createDualPane, so
	 * a press on either side goes through the same context and report logic.
	 */
	private MouseListener _myMouseListener = new MyMouseListener();

	private DiffWorkspace _workspace;
	
	/**
	 * Context of the side that was last activated; setCurrentContext compares against it by
	 * reference to decide whether a switch event is needed.
	 */
	private Context _currentContext;

	/**
	 * Only creates panes and hooks up listeners; docking frames, menu actions and layout are added
	 * later by setup(), which must run before the window is usable.
	 */
	public DiffFrame(DiffApp app)
	{
		_app = app;
		
		setTitle(_app.getApplicationName());
		// Closing is routed to the application's exit() instead of letting Swing hide or dispose
		// the frame, so all shutdown work happens in one place.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() // Window Closing Handler
		{
			public void windowClosing(WindowEvent e)
			{
				_app.exit();
			}
		});

		Toolkit toolkit = Toolkit.getDefaultToolkit();
		setIconImage(toolkit.createImage(IconConstants.getImageURL("flow_loupe_32.png")));
		
		_inspectorPane = new InspectorPane();
		
		_streamPane = new StreamPane();
		_inspectorPane.setRelatedStreamPane(_streamPane);
		
		_variablePane = new VariablePane();
		
		_listPane = new DiffListPane();
		// getSelectedValue returns null when the list selection is cleared, and that case is
		// skipped so clearing the list leaves the panes as they are.
		_listPane.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				JList list = (JList) e.getSource();
				BaseObjectDiff diff = (BaseObjectDiff) list.getSelectedValue();
				if (diff != null)
					doDiffSelected(diff);
			}
		});
		_listPane.getList().addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// Handle Double Click (Open Mapper)
				int mod = e.getModifiers();
				// A left-button double click on a list entry uses the newer object of the diff;
				// only a Component with an open pane reaches doDoubleClick, which then checks that
				// the pane is still the current one.
				if ((mod & MouseEvent.BUTTON1_MASK) != 0 && e.getClickCount() == 2)
				{
					BaseObjectDiff diff = _listPane.getSelectedDiff();
					if (diff == null)
						return;
					
					BaseObject obj = diff.getNewerObject();
					if (obj instanceof Component && _workspace.getCurrentPane() != null)
					{
						doDoubleClick(_workspace.getCurrentPane(), (Component)obj);
					}
					
					return;
				}
			}
		});
		
		_reportPane = new ReportPane();
		
		// Created last and handed this frame, after every pane it may ask for through the getters
		// exists.
		_workspace = new DiffWorkspace(this);
	}
	
	public File getWorkDir()
	{
		return _app.getWorkDir();
	}
	
	public InspectorPane getInspectorPane()
	{
		return _inspectorPane;
	}
	
	public StreamPane getStreamPane()
	{
		return _streamPane;
	}
	
	public VariablePane getVariablePane()
	{
		return _variablePane;
	}
	
	public DiffListPane getListPane()
	{
		return _listPane;
	}
	
	public ReportPane getReportPane()
	{
		return _reportPane;
	}
	
	public DiffWorkspace getWorkspace()
	{
		return _workspace;
	}
	
	/**
	 * Close and HTML output are enabled only while the workspace holds a diff; a null lookup means
	 * the menu provider has no such action, and it is skipped. Called at the end of openDiff and
	 * closeDiff so the menu follows the diff state.
	 */
	private void menuControl()
	{
		MenuProvider mp = _app.getMenuProvider();
		
		Action a = mp.getAction("DiffApp.CloseFile");
		if (a != null)
			a.setEnabled(_workspace.getDiff() != null);
		
		a = mp.getAction("DiffApp.OutputHTML");
		if (a != null)
			a.setEnabled(_workspace.getDiff() != null);
	}

	/**
	 * Order matters: initDockableFrames registers the View and file actions in the menu provider
	 * before buildMenu hands that provider to the command-bar parser, and the workspace is added
	 * to the docking manager before any layout is loaded. The layout comes from the user profile
	 * file, then the configuration directory, and otherwise from the docking manager's own
	 * loadLayoutData().
	 */
	public void setup(ConfigurationParser parser)
	{
		File menuFile = new File(ClientPathManager.getConfDir(), AppConstants.MENU_FILENAME);

		// create floating frames
		initDockableFrames();
		
		// init workspace
		getDockingManager().getWorkspace().add(_workspace);

		// build menu
		buildMenu();
		
		File layoutFile = Application.getUserProfileFile(LAYOUT_FILENAME);
		if (!layoutFile.exists())
			layoutFile = new File(ClientPathManager.getConfDir(), LAYOUT_FILENAME);

		if (layoutFile.exists())
			getLayoutPersistence().loadLayoutDataFromFile(layoutFile.toString());
		else
			getDockingManager().loadLayoutData();
	}
	
	private void initDockableFrames()
	{
		MenuProvider mp = _app.getMenuProvider();

		// A single FrameAdapter listens to all five frames.
		FrameAdapter l = new FrameAdapter();
		DockingManager dm = getDockingManager();
		dm.setHeavyweightComponentEnabled(true);
		dm.setTabDockAllowed(true);
		dm.setEasyTabDock(true);

		String title = null;
		Icon icon = null;
		DockableFrame f;

		title = UI.TITLE_INSPECTOR;
		icon = IconConstants.getImageIcon("ViewInspector16.png");
		f = createDockableFrame("Inspector", l);
		f.setTitle(title);
		f.setTabTitle(title);
		f.setSideTitle(title);
		f.setContentPane(_inspectorPane);
		f.setFrameIcon(icon);
		// Inspector, stream and variables use the same init mode and side values; the diff list
		// and report use the same mode with side 8 instead.
		f.getContext().setInitMode(4);
		f.getContext().setInitSide(4);
		dm.addFrame(f);
		f.setMaximizable(false);
		mp.addMenuItem("DiffApp.View.Inspector", new FrameViewAction(f));

		title = UI.TITLE_STREAM;
		icon = IconConstants.getImageIcon("ViewStream16.png");
		f = createDockableFrame("Stream", l);
		f.setTitle(title);
		f.setTabTitle(title);
		f.setSideTitle(title);
		f.setContentPane(_streamPane);
		f.setFrameIcon(icon);
		f.getContext().setInitMode(4);
		f.getContext().setInitSide(4);
		dm.addFrame(f);
		f.setMaximizable(false);
		mp.addMenuItem("DiffApp.View.Stream", new FrameViewAction(f));

		title = UI.TITLE_VARIABLES;
		icon = IconConstants.getImageIcon("ViewVariables16.png");
		f = createDockableFrame("Variables", l);
		f.setTitle(title);
		f.setTabTitle(title);
		f.setSideTitle(title);
		f.setContentPane(_variablePane);
		f.setFrameIcon(icon);
		f.getContext().setInitMode(4);
		f.getContext().setInitSide(4);
		// Only the variables frame sets an init index.
		f.getContext().setInitIndex(1);
		dm.addFrame(f);
		f.setMaximizable(false);
		mp.addMenuItem("DiffApp.View.Variables", new FrameViewAction(f));

		title = UI.TITLE_DIFF_LIST;
		icon = IconConstants.getImageIcon("ViewSearch16.png");
		f = createDockableFrame("DiffList", l);
		f.setTitle(title);
		f.setTabTitle(title);
		f.setSideTitle(title);
		f.setContentPane(_listPane);
		f.setFrameIcon(icon);
		f.getContext().setInitMode(4);
		f.getContext().setInitSide(8);
		dm.addFrame(f);
		f.setMaximizable(false);
		
		// The diff list's popup menu is built by the pane itself and attached here, once its frame
		// is set up.
		_listPane.setComponentPopupMenu(_listPane.createPopupMenu());
		mp.addMenuItem("DiffApp.View.DiffList", new FrameViewAction(f));
		
		title = UI.TITLE_REPORT;
		icon = IconConstants.getImageIcon("ViewMessage16.png");
		f = createDockableFrame("Report", l);
		f.setTitle(title);
		f.setTabTitle(title);
		f.setSideTitle(title);
		f.setContentPane(_reportPane);
		f.setFrameIcon(icon);
		f.getContext().setInitMode(4);
		f.getContext().setInitSide(8);
		dm.addFrame(f);
		f.setMaximizable(false);
		
		// The report menu is both the popup menu of the pane and a mouse listener on its list.
		ReportPaneMenu reportMenu = new ReportPaneMenu(this);
		_reportPane.setComponentPopupMenu(reportMenu);
		_reportPane.getList().addMouseListener(reportMenu);
		mp.addMenuItem("DiffApp.View.DiffReport", new FrameViewAction(f));

		mp.addMenuItem("DiffApp.OpenFile", new OpenDiffAction(this));
		mp.addMenuItem("DiffApp.CloseFile", new CloseDiffAction(this));
		mp.addMenuItem("DiffApp.OutputHTML", new OutputFileAction(this));
		// This action always loads the layout from the configuration directory, never from the
		// user profile copy that saveLayout writes.
		mp.addMenuItem("DiffApp.loadInitialLayout", new LoadLayoutAction(getLayoutPersistence(), new File(_app.getConfDir(), LAYOUT_FILENAME).toString()));
		mp.addMenuItem("DiffApp.ignoreDescription", new IgnoreDescriptionAction(this));
		mp.addMenuItem("DiffApp.ignoreLocation", new IgnoreLocationAction(this));
		mp.addMenuItem("DiffApp.ignoreLink", new IgnoreLinkAction(this));
		mp.addMenuItem("DiffApp.syncMapper", new SyncMapperAction(this));
	}
	
	/**
	 * The key names the frame inside the docking manager and its saved layouts; the title bar is
	 * hidden and every frame gets the same listener.
	 */
	private DockableFrame createDockableFrame(String key, FrameAdapter l)
	{
		DockableFrame f = new DockableFrame(key);
		f.setShowTitleBar(false);
		f.addDockableFrameListener(l);
		return f;
	}

	/**
	 * The font spec is parsed with Font.decode, so the default "Dialog--12" gives the Dialog
	 * family, plain style, size 12. The font goes to three panes, but only the variable and
	 * inspector panes receive the rest of the profile.
	 */
	public void setupProfile(UserProfile profile, boolean bFirst)
	{
		Font font = Font.decode(profile.getString("Property.font", "Dialog--12"));
		_inspectorPane.setPropertyFont(font);
		_variablePane.setPropertyFont(font);
		_streamPane.setPropertyFont(font);
		
		_variablePane.setupProfile(profile, bFirst);
		_inspectorPane.setupProfile(profile, bFirst);
	}

	// 메뉴 구성
	private void buildMenu()
	{
		// Parses FlowDiffMenu.xconf from the configuration directory into command bars, resolving
		// icon names through IconConstants. An IOException or ParseException is only printed, and
		// the window is then left without any command bars.
		File confFile = new File(ClientPathManager.getConfDir(), "FlowDiffMenu.xconf");

		MenuProvider provider = _app.getMenuProvider();
		CommandBarParser parser = new CommandBarParser(provider, new IconProvider()
		{
			public Icon getIcon(String name)
			{
				return IconConstants.getImageIcon(name);
			}
		});
		// Only the menu bar is made to stretch and is fixed in place; other bars keep their
		// defaults.
		parser.setCustomizer(new CommandBarParser.Customizer()
		{
			public void customize(CommandBar bar)
			{
				if (bar.isMenuBar())
				{
					bar.setStretch(true);
					bar.setHidable(false);
					bar.setFloatable(false);
					bar.setRearrangable(false);
				}
			}
		});

		try
		{
			CommandBar[] menus = parser.parse(confFile);
			if (menus.length > 0)
			{
				DockableBarManager dbm = getDockableBarManager();
				for (int i=0; i<menus.length; i++)
				{
					dbm.addDockableBar(menus[i]);
				}
				// The Alt-key dispatcher is installed only when the first parsed bar is a menu
				// bar.
				if (menus[0].isMenuBar())
					KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new MenuActiveByAlt(menus[0]));
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the current docking layout to the user profile file, which setup() prefers on the
	 * next start.
	 */
	public void saveLayout()
	{
		getLayoutPersistence().saveLayoutDataToFile(Application.getUserProfileFile(LAYOUT_FILENAME).toString());
	}
	
	/**
	 * Both files must share an extension, compared without case, so "a.XFP" with "b.xfp" passes
	 * and ".xfp" with ".xmp" shows error 3002. ".xfp" opens projects, ".xmp" opens function
	 * libraries and anything else shows error 3003. The title changes only when a diff was built,
	 * but menuControl always runs.
	 */
	public void openDiff(File f1, File f2)
	{
		String ext1 = FileUtil.getExt(f1);
		String ext2 = FileUtil.getExt(f2);
		
		if (!ext1.equalsIgnoreCase(ext2))
		{
			MessageDialog.showError(3002);
			return;
		}
		
		String title = null;
		if (ext1.equalsIgnoreCase(".xfp"))
			title = doProjectOpen(f1, f2);
		else if (ext1.equalsIgnoreCase(".xmp"))
			title = doFunctionLibOpen(f1, f2);
		else
			MessageDialog.showError(3003);
		
		if (title != null)
			setTitle(_app.getApplicationName() + " - " + title);
		
		menuControl();
	}
	
	/**
	 * Both files are parsed before any state changes, so if either fails an error is shown, null
	 * is returned and the workspace keeps its previous diff. Both projects share one DiffContext
	 * and are set read-only. The title reads "name(file) : name(file)", first file on the left.
	 */
	private String doProjectOpen(File f1, File f2)
	{
		String title = null;
		
		ProjectParser parser = new ProjectParser();
		try
		{
			Project p1 = parser.parse(f1);
			Project p2 = parser.parse(f2);
			
			DiffContext context = new DiffContext();
			p1.setBinderContext(new ProjectContext(context, p1));
			p2.setBinderContext(new ProjectContext(context, p2));
			
			p1.getContext().setReadOnly(true);
			p2.getContext().setReadOnly(true);
			
			ProjectDiff diff = new ProjectDiff(p1, p2);
			_workspace.setDiff(diff);
			
			title = p1.getName() + "(" + f1.getName() + ") : "+ p2.getName() + "(" + f2.getName() + ")";
		}
		catch (IOException e)
		{
			MessageDialog.showError(e);
		}
		catch (com.pelvonia.asteria.flowbuilder2.parser.ParseException e)
		{
			MessageDialog.showError(e);
		}
		
		return title;
	}
	
	/**
	 * Same flow as doProjectOpen, for function libraries: both parsed first, bound to one shared
	 * DiffContext, made read-only, and null returned on any parse or I/O error.
	 */
	private String doFunctionLibOpen(File f1, File f2)
	{
		String title = null;
		
		FunctionLibParser parser = new FunctionLibParser();
		try
		{
			FunctionLib lib1 = parser.parse(f1);
			FunctionLib lib2 = parser.parse(f2);
			
			DiffContext context = new DiffContext();
			lib1.setBinderContext(new FunctionLibContext(context, lib1));
			lib2.setBinderContext(new FunctionLibContext(context, lib2));
			
			lib1.getContext().setReadOnly(true);
			lib2.getContext().setReadOnly(true);
			
			FunctionLibDiff diff = new FunctionLibDiff(lib1, lib2);
			_workspace.setDiff(diff);
			
			title = lib1.getName() + "(" + f1.getName() + ") : "+ lib2.getName() + "(" + f2.getName() + ")";
		}
		catch (IOException e)
		{
			MessageDialog.showError(e);
		}
		catch (com.pelvonia.asteria.flowbuilder2.parser.ParseException e)
		{
			MessageDialog.showError(e);
		}
		
		return title;
	}
	
	/**
	 * Resets the title and clears the workspace, diff list and report pane before updating the
	 * menu state.
	 */
	public void closeDiff()
	{
		setTitle(_app.getApplicationName());
		_workspace.setDiff(null);
		_listPane.setDiff(null);
		_reportPane.setDiff(null);
		
		menuControl();
	}

	/**
	 * Either side's content may be null and is then skipped; each side that exists gets the shared
	 * press and double-click listener.
	 */
	public DualPane createDualPane(BaseHolderDiff hDiff)
	{
		DualPane pane = DualPane.create(hDiff);
		
		FrameContent fc = pane.getContent1();
		if (fc != null)
		{
			fc.getPanel().addMouseListener(_myMouseListener);
		}
		
		fc = pane.getContent2();
		if (fc != null)
		{
			fc.getPanel().addMouseListener(_myMouseListener);
		}
		
		return pane;
	}
	
	public Context getCurrentContext()
	{
		return _currentContext;
	}
	
	/**
	 * The switch event carries the old and new context and reaches the inspector and variable
	 * panes before the field changes, while the old value is still current. The scale combo is
	 * updated only for a context with frame content, with the scale truncated to a percent, e.g.
	 * 0.755 becomes 75.
	 */
	public void setCurrentContext(Context context)
	{
		if (_currentContext != context)
		{
			if (true)
			{
				ApplicationEvent event = new ApplicationEvent
				(
					_app, 
					"Context", 
					_currentContext,
					context
				);
				
				_inspectorPane.switchContext(event);
				_variablePane.switchContext(event);
			}
			
			_currentContext = context;
			if (context != null && context.hasFrameContent())
			{
				FrameContent fc = context.getFrameContent();
				int n = (int)(fc.getScale() * 100);
				_workspace.getScaleComboBox().setScale(n);
				_workspace.getScaleComboBox().setEnabled(true);
			}
		}
	}
	
	/**
	 * Scrolls to and selects the object on each side where it exists. When both sides hold it, the
	 * second side is processed last and so decides the context and the inspector's object. With no
	 * current pane the selection is ignored.
	 */
	private void doDiffSelected(BaseObjectDiff diff)
	{
		DualPane pane = _workspace.getCurrentPane();
		if (pane == null)
			return;
		
		Context context = null;
		BaseObject obj = null;
		
		if (diff.getBaseObject1() != null)
		{
			pane.getContent1().getPanel().scrollRectToVisible(diff.getBaseObject1());
			pane.getContent1().getSelection().selectSingleObject(diff.getBaseObject1());
			context = pane.getContent1().getBaseHolder().getContext();
			obj = diff.getBaseObject1();
		}
		
		if (diff.getBaseObject2() != null)
		{
			pane.getContent2().getPanel().scrollRectToVisible(diff.getBaseObject2());
			pane.getContent2().getSelection().selectSingleObject(diff.getBaseObject2());
			context = pane.getContent2().getBaseHolder().getContext();
			obj = diff.getBaseObject2();
		}
		
		setCurrentContext(context);
		// Reference check so the inspector is not reloaded when it already shows the object.
		if (_inspectorPane.getPropertyEditable() != obj)
		{
			_inspectorPane.setPropertyEditable(obj);
		}

		pane.setActiveContext(context);

		_reportPane.setDiff(diff);
		// The report is laid out horizontally when the dual pane's orientation is vertical.
		_reportPane.setHorizontal(pane.getOrientation() == SwingConstants.VERTICAL);
	}
	
	/**
	 * Keeps the inspector, variables, active side and report pane in step with presses and double
	 * clicks inside either panel of a dual pane.
	 */
	private class MyMouseListener extends MouseAdapter
	{
		public void mousePressed(MouseEvent e)
		{
			// The cast holds because this listener is attached only to panels from createDualPane.
			GridPanel panel = (GridPanel)e.getComponent();
			
			// Context 변경시 Property Inspector도 변경시킴
			Context context = panel.getBaseHolder().getContext();
			setCurrentContext(context);
			
			// Inspector에 Select된 PropertyEditable이 Inspector 설정과 다르면
			// Inspector를 변경시킴
			PropertyEditable pe = panel.getSelection().getSelectedPropertyEditable();
			if (pe != null)
			{
				if (_inspectorPane.getPropertyEditable() != pe)
					_inspectorPane.setPropertyEditable(pe);
			}
			
			// 현재 선택된 DualPane으로 변경하고 여기서 해당 Diff를 찾아서
			// Report List Pane에 Select 시킨다
			DualPane dp = (DualPane) SwingUtilities.getAncestorOfClass(DualPane.class, panel);
			// The enclosing dual pane is looked up from the panel and made active for the pressed
			// side.
			dp.setActiveContext(panel.getBaseHolder().getContext());
			// With nothing selected the report shows the whole holder diff; a selected BaseObject
			// shows its own object diff, which may be null; any other PropertyEditable leaves diff
			// null and clears the report.
			PropertyEditableDiff diff = null;
			if (pe == null)
			{
				// Select된 항목이 없거나, BaseHolder인터페이스를 사용중이 아니면
				diff = dp.getBaseHolderDiff();
			}
			else
			{
				if (pe instanceof BaseObject)
					diff = dp.getBaseHolderDiff().getBaseObjectDiff((BaseObject)pe);
			}

			_reportPane.setDiff(diff);
		}
		
		
		public void mouseClicked(MouseEvent e)
		{
			GridPanel panel = (GridPanel) e.getComponent();

			// Handle Double Click (Open Mapper)
			int mod = e.getModifiers();
			if ((mod & MouseEvent.BUTTON1_MASK) != 0 && e.getClickCount() == 2)
			{
				// The mouse point is mapped through the panel's scale object before hit-testing,
				// so the lookup uses the panel's unscaled coordinates.
				Point p = panel.getScaleObject().inversePoint(e.getPoint());
				BaseObject obj = panel.getObjectByPoint(p, false);
				
				if (obj instanceof Component)
				{
					final Component c = (Component) obj;
					final DualPane pane = (DualPane)SwingUtilities.getAncestorOfClass(DualPane.class, panel);
					
					// invokeLater opens the mapping document only after the current mouse event
					// has finished processing.
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							doDoubleClick(pane, c);
						}
					});
				}
				
				return;
			}
		}
	}
	
	/**
	 * Does nothing unless the given pane is still the workspace's current pane. The holder diff is
	 * cast to FlowDiff, and the click is dropped when the component has no ComponentDiff or no
	 * MappingsDiff; otherwise the mapping diff opens as a workspace document.
	 */
	private void doDoubleClick(DualPane pane, Component c)
	{
		DualPane currentPane = _workspace.getCurrentPane();
		if (currentPane != pane)
			return;
		
		FlowDiff flowDiff = (FlowDiff) currentPane.getBaseHolderDiff();
		ComponentDiff compoDiff = (ComponentDiff) flowDiff.getBaseObjectDiff(c);
		if (compoDiff == null)
			return;
		
		MappingsDiff mapDiff = flowDiff.getMappingsDiff(compoDiff);
		if (mapDiff == null)
			return;
		
		_workspace.openDocument(mapDiff);
	}
	
	/**
	 * Clears only the diff list and report pane; the workspace and its diff are left as they are.
	 */
	public void reset()
	{
		_listPane.reset();
		_reportPane.reset();
	}
}
