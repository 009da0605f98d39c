/*
 * Runs the main window of a flow comparison tool that works either as a plain two-way diff or as a
 * three-way merge, fixed by the constructor flag. The constructor creates the inspector, stream,
 * variable, diff-list and report panes and a workspace. setup must run next: it docks those panes,
 * registers menu actions, builds the menu bars and restores a layout. openDiff parses two project
 * or function library files into read-only models and hands their diff to the workspace, which
 * gets its panes from createMultiPane. Selecting in the list or pressing in a pane keeps the
 * current context, inspector, report and list selection in step.
 */
package com.pelvonia.asteria.flowdiff.core;

import com.pelvonia.asteria.flowbuilder2.AppConstants;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentMultiSelection;
import com.pelvonia.asteria.flowbuilder2.config.ConfigurationParser;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.context.HistoryContext;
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
import com.pelvonia.asteria.flowdiff.diff.ComponentMergeDiff;
import com.pelvonia.asteria.flowdiff.diff.DiffUtil;
import com.pelvonia.asteria.flowdiff.diff.FlowDiff;
import com.pelvonia.asteria.flowdiff.diff.FunctionLibDiff;
import com.pelvonia.asteria.flowdiff.diff.MappingsDiff;
import com.pelvonia.asteria.flowdiff.diff.MergeDiff;
import com.pelvonia.asteria.flowdiff.diff.ProjectDiff;
import com.pelvonia.asteria.flowdiff.diff.PropertyEditableDiff;
import com.pelvonia.asteria.flowdiff.list.DiffListMenu;
import com.pelvonia.asteria.flowdiff.list.DiffListPane;
import com.pelvonia.asteria.flowdiff.menu.CloseDiffAction;
import com.pelvonia.asteria.flowdiff.menu.IgnoreDescriptionAction;
import com.pelvonia.asteria.flowdiff.menu.IgnoreLinkAction;
import com.pelvonia.asteria.flowdiff.menu.IgnoreLocationAction;
import com.pelvonia.asteria.flowdiff.menu.OpenDiffAction;
import com.pelvonia.asteria.flowdiff.menu.OutputFileAction;
import com.pelvonia.asteria.flowdiff.menu.SaveMergedFileAction;
import com.pelvonia.asteria.flowdiff.menu.SyncMapperAction;
import com.pelvonia.asteria.flowdiff.report.ReportPane;
import com.pelvonia.asteria.flowdiff.report.ReportPaneMenu;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.util.ClientPathManager;
import com.pelvonia.gui.property.PropertyException;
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
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * FlowDiffのメインフレーム
 */
@SuppressWarnings("serial")
public class DiffFrame extends DefaultDockableBarDockableHolder
{
	/**
	 * Layout file name, looked up first in the user profile area and then in the configuration
	 * directory, and also used as the source of the initial-layout menu action.
	 */
	public static final String LAYOUT_FILENAME = "flowdiff.layout";
	
	/**
	 * FlowDiff本体
	 */
	private DiffApp _app;
	
	/**
	 * インスペクタ
	 */
	private InspectorPane _inspectorPane;
	
	/**
	 * ストリーム表示エリア
	 */
	private StreamPane _streamPane;
	
	/**
	 * 変数リスト表示エリア
	 */
	private VariablePane _variablePane;
	
	/**
	 * 差分リスト表示エリア
	 */
	private DiffListPane _listPane;
	
	/**
	 * レポート表示エリア
	 */
	private ReportPane _reportPane;
	
	/**
	 * マウスリスナ
	 */
	private MouseListener _myMouseListener;
	
	/**
	 * アクティブなワークスペース
	 */
	private DiffWorkspace _workspace;
	
	/**
	 * カレントコンテキスト
	 */
	private Context _currentContext;
	
	/**
	 * マージフラグ
	 */
	private boolean _isMerge;

	/**
	 * コンストラクタ
	 * @param app インスタンス
	 * @param isMerge マージフラグ
	 */
	public DiffFrame(DiffApp app, boolean isMerge) 
	{
		// マウスリスナ
		_myMouseListener = new MyMouseListener();

		//フレームの準備
		_app = app;
		// The merge flag is fixed here for the frame's lifetime and picks the window icon, the
		// menu file, the Open and Save actions, and whether flow diffs get a three-part pane.
		_isMerge = isMerge;
		setTitle(_app.getApplicationName());
		// The window does not close by itself; the listener below sends a close request to the
		// app's exit method instead.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e) 
			{
				_app.exit();
			}
		});
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		if (_isMerge)
		{
			setIconImage(toolkit.createImage(IconConstants.getImageURL("flow_merge_32.png")));
		}
		else
		{
			setIconImage(toolkit.createImage(IconConstants.getImageURL("flow_loupe_32.png")));
		}

		// 左上
		_inspectorPane = new InspectorPane();
		
		// 左中
		_streamPane = new StreamPane();
		_inspectorPane.setRelatedStreamPane(_streamPane);
		
		// 左下
		_variablePane = new VariablePane();
		
		// 差分リスト
		_listPane = new DiffListPane(isMerge);
		// A change that leaves no selected value, such as after clearSelection, yields null and is
		// skipped, so the panes keep their current scroll and selection.
		_listPane.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				JList list = (JList)e.getSource();
				// The cast requires every value in the diff list to be a BaseObjectDiff.
				BaseObjectDiff diff = (BaseObjectDiff)list.getSelectedValue();
				if (diff != null)
				{
					// 差分が選択された
					doDiffSelected(diff);
				}
			}
		});
		
		// Double-clicking a list entry opens the mapping view for its component, the same way a
		// double-click inside a pane does, but only while the workspace shows a pane.
		_listPane.getList().addMouseListener(new MouseAdapter()
		{
			/**
			 * ダブルクリックでアイテム展開
			 */
			public void mouseClicked(MouseEvent e)
			{
				int mod = e.getModifiers();
				// BUTTON1_MASK tests the left button, and a click count of exactly 2 means a third
				// rapid click does not run the action again.
				if ((mod & MouseEvent.BUTTON1_MASK) != 0 && e.getClickCount() == 2)
				{
					BaseObjectDiff diff = _listPane.getSelectedDiff();
					if (diff == null)
						return;
					
					// Only the newer side's object is tried; when it is absent or is not a
					// Component the instanceof test fails and nothing opens.
					BaseObject obj = diff.getNewerObject();
					if (obj instanceof Component)
					{
						if (_workspace.getCurrentPane() != null)
						{
							// The current pane itself is passed, so the pane check at the start of
							// doDoubleClick always passes on this route.
							doDoubleClick(_workspace.getCurrentPane(), (Component)obj);
						}
					}
					return;
				}
			}

		});

		// レポート
		_reportPane = new ReportPane();
		
		// ワークスペース
		_workspace = new DiffWorkspace(this);
	}
	
	/**
	 * ワークディレクトリ取得
	 * @return ワークディレクトリ
	 */
	public File getWorkDir()
	{
		// Delegates to the app; the frame keeps no directory of its own.
		return _app.getWorkDir();
	}
	
	/**
	 * マージかどうかを返す
	 * @return true : マージ  false : マージされない
	 */
	public boolean isMerge()
	{
		return _isMerge;
	}
	
	/**
	 * Inspector を取得
	 */
	public InspectorPane getInspectorPane()
	{
		return _inspectorPane;
	}
	
	/**
	 * Stream を取得
	 */
	public StreamPane getStreamPane()
	{
		return _streamPane;
	}
	
	/**
	 * Variable を取得
	 */
	public VariablePane getVariablePane()
	{
		return _variablePane;
	}
	
	/**
	 * diff list を取得
	 */
	public DiffListPane getListPane() 
	{
		return _listPane;
	}
	
	/**
	 * report を取得
	 */
	public ReportPane getReportPane() 
	{
		return _reportPane;
	}
	
	/** 
	 * ワークスペースを取得
	 */
	public DiffWorkspace getWorkspace() 
	{
		return _workspace;
	}
	
	/**
	 * メニュー制御
	 */
	private void menuControl() 
	{
		// Called after every openDiff and closeDiff. Close and Output HTML are enabled only while
		// the workspace holds a diff, and an action that the provider does not know (null) is
		// skipped.
		MenuProvider mp = _app.getMenuProvider();
		//ファイルを閉じる
		Action a = mp.getAction("DiffApp.CloseFile");
		if(a != null)
			a.setEnabled(_workspace.getDiff() != null); 
		//HTMLを出力
		a = mp.getAction("DiffApp.OutputHTML");
		if(a != null)
			a.setEnabled(_workspace.getDiff() != null); 
	}
	
	/**
	 * セットアップ
	 * @param parser パーサ
	 */
	public void setup(ConfigurationParser parser)
	{
		//メニューを定義したXMLファイル
		File menuFile = new File(ClientPathManager.getConfDir(), AppConstants.MENU_FILENAME);
		
		// Frames and their menu actions are registered in the menu provider before buildMenu hands
		// that provider to the parser, and the workspace is added before any layout data is
		// loaded.
		initDockableFrames();
		getDockingManager().getWorkspace().add(_workspace);
		buildMenu();

		// A per-user layout file wins; otherwise the one in the configuration directory is used;
		// if neither exists, the docking manager falls back to its own loadLayoutData.
		File layoutFile = Application.getUserProfileFile(LAYOUT_FILENAME);
		if (!layoutFile.exists())
		{
			layoutFile = new File(ClientPathManager.getConfDir(), LAYOUT_FILENAME);
		}
		if (layoutFile.exists())
		{
			getLayoutPersistence().loadLayoutDataFromFile(layoutFile.toString());
		}
		else
		{
			getDockingManager().loadLayoutData();
		}		   
	}
	
	/**
	 * ドッキングフレームの設定
	 */
	private void initDockableFrames()
	{
		// All five frames share one FrameAdapter listener and follow the same steps: create, set
		// titles and icon, set content, set initial placement, add to the docking manager, disable
		// maximizing, then register a View action.
		MenuProvider mp = _app.getMenuProvider();
		
		// 共通フレームアダプタ
		FrameAdapter l = new FrameAdapter();
		
		DockingManager dm = getDockingManager();
		dm.setHeavyweightComponentEnabled(true);
		// タブドッキングを有効にする
		dm.setTabDockAllowed(true);
		
		dm.setEasyTabDock(true);
		
		// インスペクタ
		String title = UI.TITLE_INSPECTOR;
		Icon icon = IconConstants.getImageIcon("ViewInspector16.png");
		DockableFrame f = createDockableFrame("Inspector", l);
		f.setTitle(title);
		f.setTabTitle(title);
		f.setSideTitle(title);
		f.setContentPane(_inspectorPane);
		f.setFrameIcon(icon);
		// Inspector, stream and variables use the same initial mode and side values, while the
		// diff list and report use a different side value, so the two groups start apart.
		f.getContext().setInitMode(4);
		f.getContext().setInitSide(4);
		dm.addFrame(f);
		f.setMaximizable(false);
		mp.addMenuItem("DiffApp.View.Inspector", new FrameViewAction(f));
		
		// ストリーム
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
		
		// 変数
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
		// Only the variables frame sets an initial index, giving it position 1 among frames placed
		// with the same mode and side.
		f.getContext().setInitIndex(1);
		dm.addFrame(f);
		f.setMaximizable(false);
		mp.addMenuItem("DiffApp.View.Variables", new FrameViewAction(f));
		
		// 差分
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
		
		// 差分リストメニュー
		DiffListMenu listMenu = new DiffListMenu(this);
		// The popup menu is built with this frame, so its entries can call back into the frame.
		_listPane.setComponentPopupMenu(listMenu);
		
		mp.addMenuItem("DiffApp.View.DiffList", new FrameViewAction(f));
		
		// レポート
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
		
		// The report menu serves both as the popup and as a mouse listener on the report list.
		ReportPaneMenu reportMenu = new ReportPaneMenu(this);
		_reportPane.setComponentPopupMenu(reportMenu);
		_reportPane.getList().addMouseListener(reportMenu);


		mp.addMenuItem("DiffApp.View.DiffReport", new FrameViewAction(f));
		
		// Merge mode registers Open with a true flag and adds a Save action; diff mode registers
		// only Open, so the Save key has no action there.
		if(_isMerge)
		{
			mp.addMenuItem("DiffApp.OpenFile", new OpenDiffAction(this, true));
			mp.addMenuItem("DiffApp.SaveFile", new SaveMergedFileAction(this));
		}
		else
		{
			mp.addMenuItem("DiffApp.OpenFile", new OpenDiffAction(this, false));
		}

		// ファイルを閉じる
		mp.addMenuItem("DiffApp.CloseFile", new CloseDiffAction(this));

		// HTMLファイルに出力
		mp.addMenuItem("DiffApp.OutputHTML", new OutputFileAction(this));

		//初期レイアウトのロード
		mp.addMenuItem("DiffApp.loadInitialLayout", new LoadLayoutAction(getLayoutPersistence(), new File(_app.getConfDir(), LAYOUT_FILENAME).toString()));
		
		//各無視メニュー
		mp.addMenuItem("DiffApp.ignoreDescription", new IgnoreDescriptionAction(this));
		// The ignore actions and the mapper sync action all receive this frame and work through
		// its public methods.
		mp.addMenuItem("DiffApp.ignoreLocation", new IgnoreLocationAction(this));
		mp.addMenuItem("DiffApp.ignoreLink", new IgnoreLinkAction(this));

		// マッピング同期
		mp.addMenuItem("DiffApp.syncMapper", new SyncMapperAction(this));
	}

	/**
	 * ドッキングフレームの作成
	 * @param key キー
	 * @param l リスナー
	 * @return ドッキングフレーム
	 */
	private DockableFrame createDockableFrame(String key, FrameAdapter l)
	{
		// Each frame starts with its title bar hidden and the shared listener attached; callers
		// set titles, content and placement afterwards.
		DockableFrame f = new DockableFrame(key);
		f.setShowTitleBar(false);
		f.addDockableFrameListener(l);
		return f;
	}
	
	/**
	 * プロファイルのセットアップ
	 * @param profile プロファイル
	 * @param bFirst true : 初回 false : 初回ではない
	 */
	public void setupProfile(UserProfile profile, boolean bFirst)
	{
		// Font.decode reads name, style and size; the fallback "Dialog--12" has an empty style
		// part, giving a plain 12-point Dialog font. The one Font object goes to three panes.
		Font font = Font.decode(profile.getString("Property.font", "Dialog--12"));
		
		// プロパティエリア
		_inspectorPane.setPropertyFont(font);
		
		// 変数エリア
		_variablePane.setPropertyFont(font);
		
		// ストリームエリア
		_streamPane.setPropertyFont(font);
		
		// ワークスペース各ペインの設定
		_variablePane.setupProfile(profile, bFirst);
		// Only the variable and inspector panes get profile setup; the stream pane receives the
		// font and nothing more.
		_inspectorPane.setupProfile(profile, bFirst);
	}
	
	/**
	 * メニューを作成
	 */
	private void buildMenu()
	{
		File confFile;
		// Merge and diff modes read different menu definition files from the configuration
		// directory.
		if (_isMerge)
		{
			confFile = new File(ClientPathManager.getConfDir(), "FlowMergeMenu.xconf");
		}
		else
		{
			confFile = new File(ClientPathManager.getConfDir(), "FlowDiffMenu.xconf");
		}
	
		MenuProvider provider = _app.getMenuProvider();
		CommandBarParser parser = new CommandBarParser(provider,
			new IconProvider()
			{
				public Icon getIcon(String name)
				{
					// Icon names written in the menu file are resolved through IconConstants.
					return IconConstants.getImageIcon(name);
				}
			});
		parser.setCustomizer(new CommandBarParser.Customizer()
		{
			public void customize(CommandBar bar)
			{
				// Only the menu bar is stretched and locked against hiding, floating and
				// rearranging; other bars keep their default behaviour.
				if (bar.isMenuBar())
				{
					bar.setStretch(true);
					bar.setHidable(false);
					bar.setFloatable(false);
					bar.setRearrangable(false);
				}
			}
		});

		// A read or parse failure only prints a stack trace, so the window stays without these
		// bars and setup still goes on to load the layout.
		try
		{
			CommandBar[] menus = parser.parse(confFile, null);
			// An empty result adds no bars and also skips the Alt key handler.
			if (menus.length > 0)
			{
				DockableBarManager dbm = getDockableBarManager();
				for (int i = 0; i < menus.length; i++)
				{
					dbm.addDockableBar(menus[i]);
				}
				
				// Only the first bar is checked. When it is the menu bar, a key dispatcher is
				// added to the global focus manager so Alt activates it; nothing here ever removes
				// that dispatcher.
				if (menus[0].isMenuBar())
				{
					// Altキーでメニューバーをアクティブにする
					KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(
						new MenuActiveByAlt(menus[0]));
				}
			}
		}
		catch (IOException e)
		{
			//ファイルオープンに失敗
			e.printStackTrace();
		}
		catch (ParseException e)
		{
			//メニュー定義の解析に失敗
			e.printStackTrace();
		}
	}

	/**
	 * レイアウトを保存
	 */
	public void saveLayout()
	{
		// Always writes to the user profile location, which setup checks first on the next start.
		getLayoutPersistence().saveLayoutDataToFile(
			Application.getUserProfileFile(LAYOUT_FILENAME).toString());
	}

	/**
	 * 差分を作成し、表示する
	 * @param f1 ファイルオブジェクト1
	 * @param f2 ファイルオブジェクト2
	 */
	public void openDiff(File f1, File f2)
	{
		// The two-file form passes no merge target.
		openDiff(f1, f2, null);
	}

	/**
	 * 差分を作成し、表示する
	 * @param f1 ファイルオブジェクト1
	 * @param f2 ファイルオブジェクト2
	 * @param f3 マージ先ファイル
	 */
	public void openDiff(File f1, File f2, File f3)
	{
		// The two extensions must match, ignoring case: ".XFP" and ".xfp" pass, but ".xfp" against
		// ".xmp" shows error 3002 and returns before the title or menus are touched.
		String ext1 = DiffUtil.getExtIgnoreConflict(f1);
		String ext2 = DiffUtil.getExtIgnoreConflict(f2);

		if(!ext1.equalsIgnoreCase(ext2))
		{
			//開けないファイルセレクト
			MessageDialog.showError(3002);
			return;
		}
		
		String title = null;
		// ".xfp" goes to the project path, which receives the merge target, and ".xmp" goes to the
		// function library path, which ignores f3 even in merge mode. Any other extension shows
		// error 3003 and leaves title null.
		if (ext1.equalsIgnoreCase(".xfp"))
		{
			// Project
			title = doProjectOpen(f1, f2, f3);
		}
		else if (ext1.equalsIgnoreCase(".xmp"))
		{
			//FunctionLib
			title = doFunctionLibOpen(f1, f2);
		}
		else
		{
			//開けないファイルセレクト
			MessageDialog.showError(3003);
		}
		
		// The title changes only on success, so a failed open keeps the previous title, while
		// menuControl still runs afterwards.
		if (title != null)
		{
			setTitle(_app.getApplicationName() + " - " + title);
		}
		
		// メニュー制御
		menuControl();
	}
	
	/**
	 * プロジェクトを開く
	 * @param f1 プロジェクトファイル1
	 * @param f2 プロジェクトファイル2
	 * @param f3 マージ先ファイル
	 * @return タイトル
	 */
	private String doProjectOpen(File f1, File f2, File f3)
	{
		// One parser reads both files. Both projects get their own ProjectContext over a single
		// shared DiffContext and are made read-only before any diff is built.
		ProjectParser parser = new ProjectParser();
		try 
		{
			Project p1 = parser.parse(f1);
			Project p2 = parser.parse(f2);

			DiffContext context = new DiffContext();
			//プロジェクトコンテキストセット
			p1.setBinderContext(new ProjectContext(context, p1));
			p2.setBinderContext(new ProjectContext(context, p2));
			p1.getContext().setReadOnly(true); //変更不可
			p2.getContext().setReadOnly(true); //変更不可

			ProjectDiff diff;
			if(_isMerge)
			{
				//マージ
				//マージ先を親にしてProjectを作成
				Project p3 = parser.parse(f1);
				try
				{
					// For example, a target named "result.v2.xfp" gives "result"; an invalid name
					// gives null and p3 keeps the name read from f1, as it does when setValue
					// throws.
					String projectName = getProjectNameFromFileName(f3.getName());
					if (projectName != null)
					{
						//p1とは別に読み込んだので書き換えても他に影響がない
						p3.getNameProperty().setValue(projectName);
					}
				}
				catch (PropertyException e)
				{
					//名前の設定に失敗した場合は元の名前のまま
				}
				// The canonical path may throw IOException, caught below; checkExtension then
				// makes it end in .xfp, e.g. "/tmp/out" becomes "/tmp/out.xfp".
				p3.setFilePath(checkExtension(f3.getCanonicalPath()));
				//コンテキストはDiffContextではなくHistoryContextを使う
				p3.setBinderContext(new ProjectContext(new HistoryContext(), p3));
				//念のため
				p3.getContext().setReadOnly(true); //変更不可

				MergeDiff mergeDiff = new MergeDiff(p1, p2, p3);
				// The merged project is saved as soon as the diff is opened, before the workspace
				// shows anything.
				mergeDiff.saveMergedProject(); //マージファイル保存
				
				diff = mergeDiff;
			}
			else
			{
				diff = new ProjectDiff(p1, p2);
			}
			// Both branches end here; the title reads like "A(a.xfp) : B(b.xfp)" from project
			// names and file names.
			_workspace.setDiff(diff);
			//タイトルは差分のプロジェクト
			return p1.getName() + "(" + f1.getName() + ")" + " : " +
					p2.getName() + "(" + f2.getName() + ")";
		}
		catch (IOException e)
		{
			//ファイルの読み込みに失敗
			MessageDialog.showError(e);
		}
		catch (com.pelvonia.asteria.flowbuilder2.parser.ParseException e)
		{
			//解析に失敗
			MessageDialog.showError(e);
		}

		// Reached only after a read or parse failure has been shown, so openDiff leaves the title
		// unchanged.
		return null;
	}

	/**
	 * プロジェクトファイルの拡張子チェック
	 * @param filename ファイル名
	 * @return ファイル名
	 */
	private String checkExtension(String filename)
	{
		// The check ignores case: "Out.XFP" stays as it is, "out" becomes "out.xfp", and "out.xml"
		// becomes "out.xml.xfp".
		if(!filename.toLowerCase().endsWith(".xfp"))
			filename += ".xfp";
		return filename;
	}

	/**
	 * ファイル名からプロジェクト名を決定する
	 * ただしプロジェクト名として利用できる文字列のみ
	 * @param fileName ファイル名
	 * @return 名前
	 */
	private String getProjectNameFromFileName(String fileName)
	{
		// Cuts at the first dot, so "flow.v2.xfp" becomes "flow"; a name with no dot is checked
		// whole. Names that isValidProjectName rejects give null.
		int dotIndex = fileName.indexOf(".");
		if (dotIndex > -1)
		{
			fileName = fileName.substring(0, dotIndex);
		}
		if (Project.isValidProjectName(fileName))
		{
			return fileName;
		}
		return null;
	}
	
	/**
	 * ファンクションライブラリを開く
	 */
	private String doFunctionLibOpen(File f1, File f2)
	{
		// Same order as doProjectOpen: parse both, give each a context over one shared
		// DiffContext, make them read-only, then diff. There is no merge branch.
		FunctionLibParser parser = new FunctionLibParser();
		try 
		{
			FunctionLib lib1 = parser.parse(f1);
			FunctionLib lib2 = parser.parse(f2);

			DiffContext context = new DiffContext();
			//ファンクションライブラリコンテキストセット
			lib1.setBinderContext(new FunctionLibContext(context, lib1));
			lib2.setBinderContext(new FunctionLibContext(context, lib2));
			lib1.getContext().setReadOnly(true); //変更不可
			lib2.getContext().setReadOnly(true); //変更不可
			
			FunctionLibDiff diff = new FunctionLibDiff(lib1, lib2);
			
			_workspace.setDiff(diff);
			
			//タイトルは差分のファンクションライブラリ
			return lib1.getName() + "(" + f1.getName() + ")" + " : " +
					lib2.getName() + "(" + f2.getName() + ")";
		}
		catch (IOException e)
		{
			//ファイルの読み込みに失敗
			MessageDialog.showError(e);
		}
		catch (com.pelvonia.asteria.flowbuilder2.parser.ParseException e)
		{
			//解析に失敗
			MessageDialog.showError(e);
		}

		return null;
	}

	/**
	 * 差分を閉じる
	 */
	public void closeDiff()
	{
		//タイトルをリセット
		setTitle(_app.getApplicationName());
		// ワークスペース
		_workspace.setDiff(null);
		// The workspace, list and report are all cleared here; this method does not itself reset
		// the current context or the inspector.
		_listPane.setDiff(null);
		_reportPane.setDiff(null);
		// メニュー制御
		menuControl();
	}
	
	/**
	 * 差分ペインを作成
	 * @param hDiff 差分
	 * @return 差分ペイン
	 */
	public DualPane createMultiPane(BaseHolderDiff hDiff)
	{
		// The three-part pane is used only when merging and the holder is a FlowDiff; every other
		// holder, in either mode, gets a dual pane.
		if (_isMerge == true && hDiff instanceof FlowDiff)
		{
			return createTriplePane(hDiff);
		}
		else
		{
			return createDualPane(hDiff);
		}
	}
	
	/**
	 * 差分ペインを作成
	 * @param hDiff 差分
	 * @return 差分ペイン
	 */
	private DualPane createDualPane(BaseHolderDiff hDiff)
	{
		// Both panels share the single MyMouseListener instance; a missing content (null) is
		// skipped.
		DualPane pane = DualPane.create(hDiff);
		
		// 各パネルにマウスリスナ登録
		FrameContent fc1 = pane.getContent1();
		if (fc1 != null)
		{
			fc1.getPanel().addMouseListener(_myMouseListener);
		}

		FrameContent fc2 = pane.getContent2();
		if (fc2 != null)
		{
			fc2.getPanel().addMouseListener(_myMouseListener);
		}

		return pane;
	}
	
	/**
	 * 3要素ペインを作成
	 * @param hDiff 差分
	 * @return 3要素ペイン
	 */
	private DualPane createTriplePane(BaseHolderDiff hDiff)
	{
		// The pane is returned as a DualPane; doDiffSelected and MyMouseListener cast it back to
		// TriplePane in merge mode.
		TriplePane pane = new TriplePane((FlowDiff)hDiff);
		
		// 各パネルにマウスリスナ登録
		FrameContent fc1 = pane.getContent1();
		if (fc1 != null)
		{
			fc1.getPanel().addMouseListener(_myMouseListener);
		}

		FrameContent fc2 = pane.getContent2();
		if (fc2 != null)
		{
			fc2.getPanel().addMouseListener(_myMouseListener);
		}
		
		// マージ対象のペイン
		FrameContent fc3 = pane.getContentMerged();
		// The merged panel gets the same listener, so presses there also change the current
		// context.
		if (fc3 != null)
		{
			fc3.getPanel().addMouseListener(_myMouseListener);
		}

		return pane;
	}
	
	/**
	 * 表示中のコンテキストを取得する
	 * @return コンテキスト(未設定の場合はnull)
	 */
	public Context getCurrentContext()
	{
		return _currentContext;
	}
	
	/**
	 * 現在のコンテキストを設定する
	 */
	public void setCurrentContext(Context context)
	{
		// Setting the same context again does nothing. The panes get the old and new contexts
		// before the field changes, so during switchContext getCurrentContext still returns the
		// old one.
		if (_currentContext != context)
		{
			// コンテキスト変化
			ApplicationEvent event = new ApplicationEvent(_app, "Context",
				_currentContext, context);

			// コンテキストの変化を通知
			_inspectorPane.switchContext(event);
			_variablePane.switchContext(event);

			_currentContext = context;
			
			// 現在の拡大率を反映
			if (context != null && context.hasFrameContent())
			{
				FrameContent fc = context.getFrameContent();
				// The scale is turned into a truncated percentage for the combo box: 1.25 gives
				// 125 and 0.333 gives 33. A null context leaves the combo box as it was.
				int n = (int)(fc.getScale() * 100.0);
				_workspace.getScaleComboBox().setScale(n);
				_workspace.getScaleComboBox().setEnabled(true);
			}
		}
	}
	
	/**
	 * 差分が選択された時の処理
	 * @param diff 差分
	 */
	private void doDiffSelected(BaseObjectDiff diff)
	{
		// With no pane shown, selecting a list entry has no effect.
		DualPane pane = _workspace.getCurrentPane();
		if (pane == null)
			return;
		Context context = null;
		BaseObject obj = null ; // インスペクタに表示させるbaseObject
		
		// 両方のフレームで、対象となるオブジェクトが見える様に調整
		if (diff.getBaseObject1() != null)
		{
			pane.getContent1().getPanel().scrollRectToVisible(diff.getBaseObject1());
			pane.getContent1().getSelection().selectSingleObject(diff.getBaseObject1());
			context = pane.getContent1().getBaseHolder().getContext();
			obj = diff.getBaseObject1() ;
		}
		
		// When both sides hold an object, this second block runs last, so the newer side supplies
		// the context and the inspector object; with one side only, that side wins.
		if (diff.getBaseObject2() != null)
		{
			pane.getContent2().getPanel().scrollRectToVisible(diff.getBaseObject2());
			pane.getContent2().getSelection().selectSingleObject(diff.getBaseObject2());
			context = pane.getContent2().getBaseHolder().getContext();
			obj = diff.getBaseObject2() ;
		}
		
		// The casts to TriplePane here require that a ComponentMergeDiff is selected only while
		// the merge pane is shown.
		if (_isMerge)
		{
			if (diff instanceof ComponentMergeDiff)
			{
				if (((ComponentMergeDiff)diff).getMergeComponent() != null)
				{
					//マージファイルに存在する場合に展開
					ComponentMergeDiff mergeDiff = (ComponentMergeDiff)diff;
					((TriplePane)pane).getContentMerged().getPanel().scrollRectToVisible(mergeDiff.getMergeComponent());
				}
				//選択箇所の色づけ変更
				((TriplePane)pane).selectSection(diff);
			}
		}

		// 現在のコンテキストの変化を通知
		setCurrentContext(context);

		// Reference comparison avoids setting the inspector to the object it already shows. If
		// neither side has an object, obj and context are both null and the inspector is cleared.
		if (_inspectorPane.getPropertyEditable() != obj)
		{
			_inspectorPane.setPropertyEditable(obj);
		}
		
		pane.setActiveContext(context); // このコンテキストをアクティブにする

		//レポートペインに結果を反映
		_reportPane.setDiff(diff);
		// The report is laid out horizontally only when the pane's orientation equals 1.
		_reportPane.setHorizontal(pane.getOrientation() == 1);
	}
	
	/**
	 * マウスリスナ
	 */
	protected class MyMouseListener extends MouseAdapter
	{
		/** マウス押下 */
		public void mousePressed(MouseEvent e)
		{
			// The cast holds because this listener is added only to the GridPanels of the panes
			// built in createDualPane and createTriplePane.
			GridPanel panel = (GridPanel)e.getComponent();
			Context context = panel.getBaseHolder().getContext();
			
			// 現在のコンテキストの変化を通知
			setCurrentContext(context);
			
			// 選択位置にあるBaseObjectの差分を表示する

			PropertyEditable pe = panel.getSelection().getSelectedPropertyEditable();
			// The nearest DualPane ancestor supplies the holder diff for the lookups below.
			DualPane dp = (DualPane) SwingUtilities.getAncestorOfClass(DualPane.class, panel);
			PropertyEditableDiff diff = null;
			
			// Pressing on empty space shows the whole holder's diff, clears the list selection
			// and, in merge mode, removes the section highlight.
			if (pe == null)
			{
				// 選択なし: ホルダー全体の差分を表示
				diff = dp.getBaseHolderDiff();
				_reportPane.setDiff(diff);
				_listPane.getList().clearSelection();
				if (isMerge() && dp instanceof TriplePane)
				{
					((TriplePane)dp).selectSection(null);
				}
			}
			else if (pe instanceof BaseObject || pe instanceof ComponentMultiSelection)
			{
				BaseObject component ;
				// With a multi-selection the object under the raw press point is used;
				// mouseClicked, by contrast, first converts the point with inversePoint.
				if (pe instanceof ComponentMultiSelection)
				{
					Point point = e.getPoint();
					component = panel.getObjectByPoint(point);
				}
				else
				{
					component = (BaseObject)pe;
				}

				diff = dp.getBaseHolderDiff().getBaseObjectDiff(component);
				if (isMerge() && dp instanceof TriplePane)
				{
					//選択箇所の色づけ変更
					((TriplePane)dp).selectSection((BaseObjectDiff)diff);
				}
				_reportPane.setDiff(diff);
				_listPane.getList().setSelectedValue(diff, true);
				// When the diff is not in the list, setSelectedValue does not select it, and the
				// clear below keeps the list from showing an unrelated entry.
				if (_listPane.getSelectedDiff() != diff)
				{
					// リスト上の選択と一致しない場合は選択を解除する
					_listPane.getList().clearSelection();
				}

				if (_inspectorPane.getPropertyEditable() != component)
				{
					_inspectorPane.setPropertyEditable(component);
				}
			}

			// Any other kind of PropertyEditable skips both branches and only makes the pressed
			// context active.
			dp.setActiveContext(context); // このコンテキストをアクティブにする
		}

		/**
		 * Mouse Click
		 */
		public void mouseClicked(MouseEvent e)
		{
			GridPanel panel = (GridPanel)e.getComponent();
			int mod = e.getModifiers();
			// Only a left-button double-click is handled; all other clicks fall through with no
			// effect.
			if ((mod & MouseEvent.BUTTON1_MASK) != 0 && e.getClickCount() == 2)
			{
				// The event point is converted through the panel's scale object before the hit
				// test without selection.
				Point p = panel.getScaleObject().inversePoint(e.getPoint());
				BaseObject obj = panel.getObjectByPoint(p, false);
				if (obj instanceof Component)
				{
					final Component c = (Component) obj;
					final DualPane pane = (DualPane) SwingUtilities.getAncestorOfClass(
						DualPane.class, panel);
					
					// Opening is deferred until the current mouse event has been handled; the pane
					// is captured so doDoubleClick can detect a pane change in between.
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
	 * マウスのダブルクリック
	 * @param pane クリックされたDualPane
	 * @param c コンポーネント
	 */
	private void doDoubleClick(DualPane pane, Component c)
	{
		// If the workspace switched panes before this deferred call ran, the double-click is
		// dropped.
		DualPane currentPane = _workspace.getCurrentPane();
		if (currentPane != pane)
		{
			// 画面が変わった
			return;
		}
		
		// コンポーネントの差分を取得
		FlowDiff flowDiff = (FlowDiff)currentPane.getBaseHolderDiff();
		// The casts require the current pane to show a FlowDiff whose entry for a Component is a
		// ComponentDiff; a component with no diff opens nothing.
		ComponentDiff compoDiff = (ComponentDiff)flowDiff.getBaseObjectDiff(c);
		if (compoDiff == null)
		{
			return;
		}
		//マッピングを表すMappingsDiff取得
		MappingsDiff mapDiff = flowDiff.getMappingsDiff(compoDiff);
		// A component without mappings opens nothing; otherwise the workspace opens the mapping
		// document and gives it focus.
		if (mapDiff == null)
		{
			return;
		}
		//編集画面を作成しフォーカスをあたえる
		_workspace.openDocument(mapDiff);
	}
	
	/**
	 * 差分リスト・レポート画面のクリア
	 */
	public void reset()
	{
		// Clears only the list and report; the workspace and its panes are left as they are.
		_listPane.reset();
		_reportPane.reset();
	}
}
