/*
 * Builds and runs the designer's main window on the JIDE docking and command-bar framework. The
 * constructor sets up the window, message pane, status bar and menu actions, and subscribes to
 * application events; doSetup then creates the dockable panes, parses the menu file into command
 * bars and loads the saved layout, falling back to the installed one. _uiType, read by
 * setupProfile, decides whether createFrameContentManager builds an MDI desktop or a tabbed
 * document pane, and it has to be set before that call and before the parser is created.
 * switchContext keeps the status label current and follows the root server node, so that a license
 * change rebuilds the menus while the dock layout is kept. The version-control actions sit in one
 * shared list: frame activation changes their target, and tree or file selection recomputes
 * whether they are enabled.
 */
package com.pelvonia.asteria.flowbuilder2.app;

import com.pelvonia.asteria.communication.LicenseInfo;
import com.pelvonia.asteria.flowbuilder2.AppConstants;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.config.ConfigurationParser;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.context.ContextUtil;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationEvent;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationListener;
import com.pelvonia.asteria.flowbuilder2.frame.FrameContent;
import com.pelvonia.asteria.flowbuilder2.frame.FrameContentManager;
import com.pelvonia.asteria.flowbuilder2.frame.MdiFrameContentManager;
import com.pelvonia.asteria.flowbuilder2.frame.TdiFrameContentManager;
import com.pelvonia.asteria.flowbuilder2.menu.MenuProvider;
import com.pelvonia.asteria.flowbuilder2.menu.dock.FrameViewAction;
import com.pelvonia.asteria.flowbuilder2.menu.dock.LoadLayoutAction;
import com.pelvonia.asteria.flowbuilder2.menu.dock.WorkspaceMaximizeAction;
import com.pelvonia.asteria.flowbuilder2.menu.file.CloseAction;
import com.pelvonia.asteria.flowbuilder2.menu.vc.AbstractVersionControlAction;
import com.pelvonia.asteria.flowbuilder2.menu.vc.AddCurrentAction;
import com.pelvonia.asteria.flowbuilder2.menu.vc.CheckChangesCurrentAction;
import com.pelvonia.asteria.flowbuilder2.menu.vc.CommitCurrentAction;
import com.pelvonia.asteria.flowbuilder2.menu.vc.LockCurrentAction;
import com.pelvonia.asteria.flowbuilder2.menu.vc.LogCurrentAction;
import com.pelvonia.asteria.flowbuilder2.menu.vc.RevertCurrentAction;
import com.pelvonia.asteria.flowbuilder2.menu.vc.UpdateCurrentAction;
import com.pelvonia.asteria.flowbuilder2.menu.view.ChangeScaleAction;
import com.pelvonia.asteria.flowbuilder2.menu.view.ShowCompileLogAction;
import com.pelvonia.asteria.flowbuilder2.message.Message;
import com.pelvonia.asteria.flowbuilder2.message.MessagePane;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.util.FrameAdapter;
import com.pelvonia.asteria.flowbuilder2.util.MenuActiveByAlt;
import com.pelvonia.asteria.gui.foundation.ApplicationLocaleController;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.util.ClientPathManager;
import com.pelvonia.gui.mdi.JideWindowMenu;
import com.jidesoft.action.CommandBar;
import com.jidesoft.action.DefaultDockableBarDockableHolder;
import com.jidesoft.action.DockableBarManager;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.DockingManager;
import com.jidesoft.docking.event.DockableFrameEvent;
import com.jidesoft.document.DocumentPane;
import com.jidesoft.status.LabelStatusBarItem;
import com.jidesoft.status.StatusBar;
import com.jidesoft.swing.JideMenu;
import com.jidesoft.swing.JideTabbedPane;
import com.jidesoft.swing.LayoutPersistence;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JDesktopPane;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * メインフレームを提供するクラスです。
 *
 */
public class MainFrame extends DefaultDockableBarDockableHolder
    implements ApplicationListener
{
    /**
     * One file name serves three places: the user's saved layout (doSetup, collectProfile) and the
     * installed default layout (doSetup fallback, the loadInitialLayout action).
     */
    public static String LAYOUT_FILENAME = "flowbuilder2.layout";


    /**
     * Subtracts 24 px from the screen height, then insets all four sides by 50 px on screens at
     * least 1280 px wide and by 10 px otherwise. For 1920x1080 the height becomes 1056 with a
     * border of 50, giving (50, 50, 1820, 956). For 1024x768 the result is (10, 10, 1004, 724).
     */
    private static Rectangle getDefaultFrameBounds() {
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        d.height -= 24;
        int border = d.width >= 1280 ? 50 : 10;
        Rectangle bounds = new Rectangle(border, border,
                d.width - border * 2, d.height - border * 2);
        return bounds;
    }


    /**
     * An exact "mdi" selects the desktop-pane manager, and any other value selects tabs.
     * setupProfile overwrites it from "MainFrame.ui". Its value at initCommandBarParser time is
     * also handed to the menu parser.
     */
    private String _uiType = "tdi";

    /** アプリケーション */
    private DesignerApp _app;

    /** Message パネル */
    private MessagePane _messagePane;

    /** ステータスバー */
    private com.jidesoft.status.LabelStatusBarItem _label;

    /**
     * Holds seven version-control actions in the order initMenuProvider registers them.
     * MyFrameAdapter retargets them and VCListener recomputes their enabled state.
     */
    private List<AbstractVersionControlAction> _vcActionList =
            new ArrayList<AbstractVersionControlAction>();

    /** メニュー */
    private File _menuConfFile;

    /** 現在のライセンス情報 */
    private LicenseInfo _licenseInfo;

    /**
     * The server node that currently holds _homeNodeListener. switchContext compares against it so
     * that it registers only once per node and can unregister from the old node when the root
     * changes.
     */
    private com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode _listenServerhomeNode;

    /**
     * Kept so that the same instance can be removed from the previous server node before a new one
     * is attached.
     */
    private com.pelvonia.asteria.flowbuilder2.event.HomeNodeListener _homeNodeListener;


    /**
     * コンストラクタ。
     *
     * @param app アプリケーション
     */
    public MainFrame(DesignerApp app, ConfigurationParser parser) {
        // Passes the application name as the window title.
        super(AppConstants.APPLICATION_NAME);

        _app = app;
        // Gives the docking manager initial bounds derived from the screen size, for use before
        // any layout file is applied.
        getDockingManager().setInitBounds(getDefaultFrameBounds());

        // 閉じるボタンが押されたらアプリケーションの終了処理を行う
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        // Closing is delegated to _app.exit(), because the default close operation does nothing.
        // Each time the window is activated, the work file map is asked to check its entries.
        addWindowListener(
            new WindowAdapter() {
                @Override
                public void windowActivated(WindowEvent e) {
                    _app.getWorkFileMap().check();
                }

                public void windowClosing(WindowEvent e) {
                    _app.exit();
                }
            });

        Toolkit tk = Toolkit.getDefaultToolkit();
        setIconImage(tk.createImage(com.pelvonia.asteria.gui.img.IconConstants.getImageURL("arte32.png")));

        // メッセージパネル
        _messagePane = new MessagePane(parser.getUserProfile().getInt("Message.bufferSize", 500));

        // The status bar sits at the bottom inside a one-row, two-column grid panel.
        JPanel south = new JPanel(new GridLayout(1, 2));
        south.add(createStatusBar(app));
        getContentPane().add(south, BorderLayout.SOUTH);

        // Registers the built-in actions in the constructor, before doSetup builds command bars
        // from the same provider, so the menu keys already have actions behind them.
        initMenuProvider(app.getMenuProvider());

        // Subscribes this frame to application events, so context switches reach switchContext.
        app.addApplicationListener(this);
    }


    /**
     * ステータスバーを作成します。
     */
    private StatusBar createStatusBar(DesignerApp app) {
        // The file pane's path label keeps a fixed width and _label takes the remaining width.
        // _label is created only here, so getStatusText, setStatusText and switchContext depend on
        // the constructor having run this.
        StatusBar statusBar = new StatusBar();
        statusBar.add(app.getFilePane().getFilePathLabel(), "fix");

        _label = new LabelStatusBarItem("Label");
        _label.setText("");
        statusBar.add(_label, "vary");

        return statusBar;
    }


    /**
     * Runs the task through a worker whose dialog is titled with the task's own dialog title.
     */
    public void doProgressTask(com.pelvonia.asteria.gui.progress.ProgressTask task) {
        MainFrameProgressWorker worker = new MainFrameProgressWorker(task.getDialogTitle());
        worker.execute(task);
    }


    public String getStatusText() {
        return _label.getText();
    }

    public void setStatusText(String s) {
        _label.setText(s);
    }


    /**
     * The order matters. Frames must exist before the layout is loaded, because the layout refers
     * to them by key, and the parser must exist before buildMenu runs. The user's layout file is
     * used when it exists; otherwise the locale-specific installed layout with the same name is
     * used.
     */
    protected void doSetup(ConfigurationParser parser) {
        ApplicationLocaleController ctl = ApplicationLocaleController.getController();

        //レイアウトファイル読み込み
        File userConfigDir = ClientPathManager.getConfDir();
        _menuConfFile = new File(userConfigDir, AppConstants.MENU_FILENAME);

        // Creates every pane and also registers its View.* menu action, which the menu build that
        // follows can then use.
        initDockableFrames();
        initCommandBarParser(_app.getMenuProvider());
        // _licenseInfo is still unset here, so the first menu is built without license information
        // until switchContext supplies it.
        buildMenu();

        File layoutFile = Application.getUserProfileFile(LAYOUT_FILENAME);
        if (! layoutFile.exists()) {
            layoutFile =
                new File(ClientPathManager.getInstallConfPath(ctl.getLocale()),
                        LAYOUT_FILENAME);
        }
        // Loads the user's layout file if it exists, otherwise the installed fallback chosen
        // above.
        getLayoutPersistence().loadLayoutDataFromFile(layoutFile.toString());

        DockingManager dm = getDockingManager();
        // The Debugger and SearchResult frames are set non-dockable again after the layout has
        // been applied. Both frames must already exist, which initDockableFrames ensures.
        dm.getFrame("Debugger").setDockable(false);
        dm.getFrame("SearchResult").setDockable(false);

        // A single listener watches both the tree selection and the file table selection.
        VCListener vcl = new VCListener();
        _app.getTreePane().addTreeSelectionListener(vcl);
        _app.getFilePane().getTable().getSelectionModel().addListSelectionListener(vcl);
    }


    /**
     * Creates the editor area and adds it to the docking workspace. "mdi", compared
     * case-sensitively, gives a desktop pane with an MDI manager; every other value gives a
     * DocumentPane with a TDI manager.
     */
    public FrameContentManager createFrameContentManager() {
        FrameContentManager ret = null;

        if (_uiType.equals("mdi")) {
            // JIDE MDI
            JDesktopPane desktop = new JDesktopPane();
            getDockingManager().getWorkspace().add(desktop);
            ret = new MdiFrameContentManager(_app, desktop);
        } else {
            // JIDE TDI
            DocumentPane docPane = new DocumentPane();
            // Each tabbed pane the document pane creates gets a close button on its tabs, no tab
            // scroll buttons, and per-tab colours from TabColorProvider.
            docPane.setTabbedPaneCustomizer(new DocumentPane.TabbedPaneCustomizer() {
                @Override
                public void customize(com.jidesoft.swing.JideTabbedPane tabbedPane) {
                    tabbedPane.setUseDefaultShowCloseButtonOnTab(false);
                    tabbedPane.setShowCloseButton(true);
                    tabbedPane.setShowCloseButtonOnTab(true);
                    tabbedPane.setShowTabButtons(false);
                    tabbedPane.setTabColorProvider(new MainFrame.TabColorProvider(tabbedPane));
                }
            });
            getDockingManager().getWorkspace().add(docPane);
            ret = new TdiFrameContentManager(_app, docPane);
        }

        return ret;
    }

    /**
     * Bound to one tabbed pane. It asks the outer frame for each tab's background, and returns
     * black text and a fixed 0.5 gradient ratio.
     */
    class TabColorProvider implements JideTabbedPane.ColorProvider {
        JideTabbedPane _tabbedPane;

        public TabColorProvider(JideTabbedPane tabbedPane) {
            super();
            this._tabbedPane = tabbedPane;
        }

        public Color getBackgroundAt(int index) {
            return getBackgroundColor(_tabbedPane, index);
        }
        public Color getForegroudAt(int index) {
            return Color.black;
        }
        public float getGradientRatio(int index) {
            return 0.5f;
        }
    }

    /**
     * Scans the document groups of the current TDI pane for the group that is this exact tabbed
     * pane (reference equality). It then returns the background of the document at index, taking a
     * MapperContainer's inner panel colour instead of its own. For example, if the pane is the
     * second of two groups, the match comes at groupIndex 1. White is returned when the manager is
     * not TDI or no group matches.
     */
    public Color getBackgroundColor(com.jidesoft.swing.JideTabbedPane _tabbedPane, int index) {
        FrameContentManager manager = _app.getFrameContentManager();
        if (manager != null && manager instanceof TdiFrameContentManager) {
            int groupCount = ((TdiFrameContentManager)manager).getDocumentPane().getDocumentGroupCount();
            for (int groupIndex = 0; groupIndex < groupCount; groupIndex++) {
                com.jidesoft.document.IDocumentGroup documentGroup = ((TdiFrameContentManager)manager).getDocumentPane().getDocumentGroupAt(groupIndex);
                if (documentGroup == _tabbedPane) {
                    Component component = documentGroup.getDocumentAt(index);
                    if (component instanceof com.pelvonia.asteria.flowbuilder2.mapper.MapperContainer) {
                        return ((com.pelvonia.asteria.flowbuilder2.mapper.MapperContainer)component).getPanel().getBackground();
                    } else {
                        return component.getBackground();
                    }
                }
            }
        }
        return Color.WHITE;
    }


    /**
     * DockableFrame の初期化を行います。
     */
    private void initDockableFrames() {
        // Every pane follows one recipe: create the frame under its key, set its titles, content
        // and icon, set its initial placement in its context, add it to the docking manager, and
        // register a View.<key> action that shows it. One MyFrameAdapter instance is shared by all
        // frames, so its _current field sees activations across every pane.
        MenuProvider mp = _app.getMenuProvider();
        FrameAdapter l = new MyFrameAdapter();
        DockingManager dm = getDockingManager();
        // Docking options set once before any frame is added: heavyweight components, tab docking,
        // and easy tab docking.
        dm.setHeavyweightComponentEnabled(true);
        dm.setTabDockAllowed(true);
        dm.setEasyTabDock(true);

        DockableFrame f = null;

        // Palette
        f = createDockableFrame("Palette", l);
        f.setTitle(UI.TITLE_PALETTE);
        f.setTabTitle(UI.TITLE_PALETTE);
        f.setSideTitle(UI.TITLE_PALETTE);
        f.setContentPane(_app.getPalettePane());
        f.setFrameIcon(IconConstants.getImageIcon("ViewPalette16.png"));
        f.getContext().setInitMode(4);
        f.getContext().setInitSide(1);
        dm.addFrame(f);
        f.setMaximizable(false);
        mp.addMenuItem("View.Palette", new FrameViewAction(f));

        // Tree
        f = createDockableFrame("Tree", l);
        f.setTitle(UI.TITLE_TREE);
        f.setTabTitle(UI.TITLE_TREE);
        f.setSideTitle(UI.TITLE_TREE);
        f.setContentPane(_app.getTreePane());
        f.setFrameIcon(IconConstants.getImageIcon("ViewTree16.png"));
        f.getContext().setInitMode(4);
        f.getContext().setInitSide(8);
        dm.addFrame(f);
        f.setMaximizable(false);
        mp.addMenuItem("View.Tree", new FrameViewAction(f));

        // File
        f = createDockableFrame("File", l);
        f.setTitle(UI.TITLE_FILE);
        f.setTabTitle(UI.TITLE_FILE);
        f.setSideTitle(UI.TITLE_FILE);
        f.setContentPane(_app.getFilePane());
        f.setFrameIcon(IconConstants.getImageIcon("ViewFile16.png"));
        f.getContext().setInitMode(4);
        f.getContext().setInitSide(8);
        f.getContext().setInitIndex(1);
        dm.addFrame(f);
        f.setMaximizable(false);
        mp.addMenuItem("View.File", new FrameViewAction(f));

        // Inspector
        f = createDockableFrame("Inspector", l);
        f.setTitle(UI.TITLE_INSPECTOR);
        f.setTabTitle(UI.TITLE_INSPECTOR);
        f.setSideTitle(UI.TITLE_INSPECTOR);
        f.setContentPane(_app.getInspectorPane());
        f.setFrameIcon(IconConstants.getImageIcon("ViewInspector16.png"));
        f.getContext().setInitMode(4);
        f.getContext().setInitSide(4);
        dm.addFrame(f);
        f.setMaximizable(false);
        mp.addMenuItem("View.Inspector", new FrameViewAction(f));

        // Stream
        f = createDockableFrame("Stream", l);
        f.setTitle(UI.TITLE_STREAM);
        f.setTabTitle(UI.TITLE_STREAM);
        f.setSideTitle(UI.TITLE_STREAM);
        f.setContentPane(_app.getStreamPane());
        f.setFrameIcon(IconConstants.getImageIcon("ViewStream16.png"));
        f.getContext().setInitMode(4);
        f.getContext().setInitSide(4);
        dm.addFrame(f);
        f.setMaximizable(false);
        mp.addMenuItem("View.Stream", new FrameViewAction(f));

        // Variables
        f = createDockableFrame("Variables", l);
        f.setTitle(UI.TITLE_VARIABLES);
        f.setTabTitle(UI.TITLE_VARIABLES);
        f.setSideTitle(UI.TITLE_VARIABLES);
        f.setContentPane(_app.getVariablePane());
        f.setFrameIcon(IconConstants.getImageIcon("ViewVariables16.png"));
        f.getContext().setInitMode(4);
        f.getContext().setInitSide(4);
        f.getContext().setInitIndex(1);
        dm.addFrame(f);
        f.setMaximizable(false);
        mp.addMenuItem("View.Variables", new FrameViewAction(f));

        // Message
        f = createDockableFrame("Message", l);
        f.setTitle(UI.TITLE_MESSAGE);
        f.setTabTitle(UI.TITLE_MESSAGE);
        f.setSideTitle(UI.TITLE_MESSAGE);
        f.setContentPane(_messagePane);
        f.setFrameIcon(IconConstants.getImageIcon("ViewMessage16.png"));
        f.getContext().setInitMode(4);
        f.getContext().setInitSide(2);
        dm.addFrame(f);
        f.setMaximizable(false);
        mp.addMenuItem("View.Message", new FrameViewAction(f));

        // ConnectionMap
        f = createDockableFrame("ConnectionMap", l);
        f.setTitle(UI.TITLE_CONNECTION_MAP);
        f.setTabTitle(UI.TITLE_CONNECTION_MAP);
        f.setSideTitle(UI.TITLE_CONNECTION_MAP);
        f.setContentPane(_app.getConnectionMapPane());
        f.setFrameIcon(IconConstants.getImageIcon("ViewConnectionMap16.png"));
        f.getContext().setInitMode(0);
        dm.addFrame(f);
        f.setMaximizable(false);
        mp.addMenuItem("View.ConnectionMap", new FrameViewAction(f));

        // ConnectionHierarchy
        f = createDockableFrame("ConnectionHierarchy", l);
        f.setTitle(UI.TITLE_CONNECTION_HIERARCHY);
        f.setTabTitle(UI.TITLE_CONNECTION_HIERARCHY);
        f.setSideTitle(UI.TITLE_CONNECTION_HIERARCHY);
        f.setContentPane(_app.getConnectionHierarchyPane());
        f.setFrameIcon(IconConstants.getImageIcon("ViewConnectionHierarchy16.png"));
        f.getContext().setInitMode(0);
        dm.addFrame(f);
        f.setMaximizable(false);
        mp.addMenuItem("View.ConnectionHierarchy", new FrameViewAction(f));

        // FlowHierarchy
        f = createDockableFrame("FlowHierarchy", l);
        f.setTitle(UI.TITLE_FLOW_HIERARCHY);
        f.setTabTitle(UI.TITLE_FLOW_HIERARCHY);
        f.setSideTitle(UI.TITLE_FLOW_HIERARCHY);
        f.setContentPane(_app.getFlowHierarchyPane());
        f.setFrameIcon(IconConstants.getImageIcon("ViewFlowHierarchy16.png"));
        f.getContext().setInitMode(0);
        dm.addFrame(f);
        f.setMaximizable(false);
        mp.addMenuItem("View.FlowHierarchy", new FrameViewAction(f));

        // UseFlow
        f = createDockableFrame("UseFlow", l);
        f.setTitle(UI.TITLE_USE_FLOW);
        f.setTabTitle(UI.TITLE_USE_FLOW);
        f.setSideTitle(UI.TITLE_USE_FLOW);
        f.setContentPane(_app.getUseFlowPane());
        f.setFrameIcon(IconConstants.getImageIcon("ViewUseFlow16.png"));
        f.getContext().setInitMode(0);
        dm.addFrame(f);
        f.setMaximizable(false);
        mp.addMenuItem("View.UseFlow", new FrameViewAction(f));

        // Connection
        f = createDockableFrame("Connection", l);
        f.setTitle(UI.TITLE_CONNECTION);
        f.setTabTitle(UI.TITLE_CONNECTION);
        f.setSideTitle(UI.TITLE_CONNECTION);
        f.setContentPane(_app.getConnectionPane());
        f.setFrameIcon(IconConstants.getImageIcon("ViewConnection16.png"));
        f.getContext().setInitMode(0);
        dm.addFrame(f);
        f.setMaximizable(false);
        mp.addMenuItem("View.Connection", new FrameViewAction(f));

        // Debugger
        f = createDockableFrame("Debugger", l);
        f.setTitle(UI.TITLE_DEBUGGER);
        f.setTabTitle(UI.TITLE_DEBUGGER);
        f.setSideTitle(UI.TITLE_DEBUGGER);
        f.setFrameIcon(IconConstants.getImageIcon("ViewDebug16.png"));
        f.getContext().setInitMode(0);
        dm.addFrame(f);
        f.setDockable(false);
        f.setShowTitleBar(true);
        f.setMaximizable(false);
        mp.addMenuItem("View.Debugger", new FrameViewAction(f));

        // SearchResult
        f = createDockableFrame("SearchResult", l);
        f.setTitle(UI.TITLE_SEARCH_RESULT);
        f.setTabTitle(UI.TITLE_SEARCH_RESULT);
        f.setSideTitle(UI.TITLE_SEARCH_RESULT);
        f.setContentPane(_app.getSearchResultPane());
        f.setFrameIcon(IconConstants.getImageIcon("ViewSearch16.png"));
        f.getContext().setInitMode(0);
        f.setDockable(false);
        dm.addFrame(f);
        f.setShowTitleBar(true);
        f.setMaximizable(false);
        mp.addMenuItem("View.SearchResult", new FrameViewAction(f));

        // MappingSimulateResult
        f = createDockableFrame("MappingSimulateResult", l);
        f.setTitle(UI.TITLE_SIMULATE_RESULT);
        f.setTabTitle(UI.TITLE_SIMULATE_RESULT);
        f.setSideTitle(UI.TITLE_SIMULATE_RESULT);
        f.setContentPane(_app.getMappingSimulateResultPane());
        f.setFrameIcon(IconConstants.getImageIcon("ViewSimulateMapping16.png"));
        f.getContext().setInitMode(0);
        f.setDockable(false);
        // The simulate-result pane also listens to its own frame's events. This is the only frame
        // left maximizable.
        f.addDockableFrameListener(_app.getMappingSimulateResultPane());
        dm.addFrame(f);
        f.setShowTitleBar(true);
        f.setMaximizable(true);
        mp.addMenuItem("View.MappingSimulateResult", new FrameViewAction(f));

        // Adds a window menu only for MDI. This requires _app.getFrameContentManager() to already
        // return an MdiFrameContentManager; any other type fails the cast.
        if (_uiType.equals("mdi")) {
            MdiFrameContentManager mfcm =
                (MdiFrameContentManager) _app.getFrameContentManager();
            mp.addMenuItem("Window.Menu",
                    new JideWindowMenu(mfcm.getDesktopPane(), 10));
        }
    }


    /**
     * DockableFrame オブジェクトを生成します。
     *
     * @param key キー
     * @param l フレームイベントリスナ
     */
    private DockableFrame createDockableFrame(String key, FrameAdapter l) {
        // The key becomes the frame's identity for getFrame, hideFrame and the layout file. The
        // title bar starts hidden.
        DockableFrame f = new DockableFrame(key);
        f.setShowTitleBar(false);
        f.addDockableFrameListener(l);
        return f;
    }


    /**
     * Reads the UI type, defaulting to "tdi". It then pushes the profile to every open frame
     * content when a manager exists and returns a non-null array, and finally to the message pane.
     */
    public void setupProfile(UserProfile profile, boolean bFirst) {
        _uiType = profile.getString("MainFrame.ui", "tdi");

        FrameContentManager fcm = _app.getFrameContentManager();
        if (fcm != null) {
            FrameContent[] frames = fcm.getAllFrameContents();
            if (frames != null) {
                for (int i = 0; i < frames.length; i++) {
                    frames[i].applyProfile(profile);
                }
            }
        }

        _messagePane.setupProfile(profile);
    }

    /**
     * Only on the last collection does it hide SearchResult, un-maximize the workspace and write
     * the layout to the user profile file that doSetup reads first. That way the saved layout does
     * not record a maximized workspace. The UI type and message pane settings are written on every
     * call.
     */
    public void collectProfile(UserProfile profile, boolean bLast) {
        if (bLast) {
            // Search Result を隠す
            getDockingManager().hideFrame("SearchResult");
            // ワークスペースを元に戻す
            WorkspaceMaximizeAction maximizeAction = (WorkspaceMaximizeAction)
                _app.getMenuProvider().
                    getAction("View.MaximizeWorkspace");
            if (maximizeAction != null && maximizeAction.isMaximized()) {
                maximizeAction.setMaximized(false);
            }

            // レイアウトを保存する
            getLayoutPersistence().saveLayoutDataToFile(
                Application.getUserProfileFile(LAYOUT_FILENAME).toString());
        }

        profile.set("MainFrame.ui", _uiType);

        _messagePane.collectProfile(profile);
    }


    /**
     * メニュー項目を登録します。
     *
     * @param provider 登録先プロバイダ
     */
    private void initMenuProvider(MenuProvider provider) {
        // Registers each action under the key that the menu file and other lookups use.
        provider.addMenuItem("Application.Close", new CloseAction());

provider.addMenuItem("Application.ShowCompileLog",
        new ShowCompileLogAction(this));
        provider.addMenuItem("Application.ChangeScale", new ChangeScaleAction());

        provider.addMenuItem("View.MaximizeWorkspace",
            new WorkspaceMaximizeAction(getDockingManager()));

        // Reloads the installed default layout. Before doing so, it sets the palette style to 1.
        provider.addMenuItem("Application.loadInitialLayout",
            new LoadLayoutAction(getLayoutPersistence(),
                new File(Application.getInstance().getInstallConfDir(),
                         MainFrame.LAYOUT_FILENAME).toString()) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    _app.getPalettePane().setStyle(1);
                    super.actionPerformed(e);
                }
            });

        provider.addMenuItem("VersionControl.Log",
            new LogCurrentAction(_app));
        provider.addMenuItem("VersionControl.CheckChanges",
            new CheckChangesCurrentAction(_app));
        provider.addMenuItem("VersionControl.Commit",
            new CommitCurrentAction(_app));
        provider.addMenuItem("VersionControl.Add",
            new AddCurrentAction(_app));
        provider.addMenuItem("VersionControl.Revert",
            new RevertCurrentAction(_app));
        provider.addMenuItem("VersionControl.Update",
            new UpdateCurrentAction(_app));
        provider.addMenuItem("VersionControl.Lock",
            new LockCurrentAction(_app));

        // Reads the seven actions back from the provider by key and casts each one. A key that
        // maps to a different action type would fail the cast.
        _vcActionList.add((AbstractVersionControlAction)
            provider.getAction("VersionControl.Log"));
        _vcActionList.add((AbstractVersionControlAction)
            provider.getAction("VersionControl.CheckChanges"));
        _vcActionList.add((AbstractVersionControlAction)
            provider.getAction("VersionControl.Commit"));
        _vcActionList.add((AbstractVersionControlAction)
            provider.getAction("VersionControl.Add"));
        _vcActionList.add((AbstractVersionControlAction)
            provider.getAction("VersionControl.Revert"));
        _vcActionList.add((AbstractVersionControlAction)
            provider.getAction("VersionControl.Update"));
        _vcActionList.add((AbstractVersionControlAction)
            provider.getAction("VersionControl.Lock"));
    }


    /**
     * Stays null until initCommandBarParser runs, and both buildMenu and getMenuNameList depend on
     * it.
     */
    private com.pelvonia.swing.menu.CommandBarParser _parser = null;


    private void initCommandBarParser(MenuProvider provider) {
        // Icons named in the menu file are resolved through IconConstants.
        _parser = new com.pelvonia.swing.menu.CommandBarParser(provider, new com.pelvonia.swing.menu.IconProvider() {
            @Override
            public Icon getIcon(String name) {
                return IconConstants.getImageIcon(name);
            }
        });
        // Passes _uiType as it stands at this moment; a later setupProfile change does not reach
        // the parser.
        _parser.addParam(_uiType);
        // メニューバー用のカスタマイズ
        _parser.setCustomizer(new com.pelvonia.swing.menu.CommandBarParser.Customizer() {
            public void customize(CommandBar bar) {
                if (bar.isMenuBar()) {
                    bar.setStretch(true);
                    bar.setHidable(false);
                    bar.setFloatable(false);
                    bar.setRearrangable(false);
                }
            }
        });
    }


    /**
     * メニューを構築します。
     *
     */
    private void buildMenu() {
            // Parses the menu file with the current license, replaces every dockable bar, and when
            // the first bar is a menu bar, lets the Alt key activate it. Removal comes after a
            // successful parse, so an IO or parse error only prints a stack trace and leaves the
            // existing bars in place. An empty result removes all bars and adds none.
            CommandBar[] menus;
            try {
                menus = _parser.parse(_menuConfFile, _licenseInfo);
                DockableBarManager dbm = getDockableBarManager();
                dbm.removeAllDockableBars();
                if (menus.length > 0) {
                    for (int i = 0; i < menus.length; i++) {
                        dbm.addDockableBar(menus[i]);
                    }
                    if (menus[0].isMenuBar()) {
                        KeyboardFocusManager.getCurrentKeyboardFocusManager().
                          addKeyEventDispatcher(new MenuActiveByAlt(menus[0]));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (com.pelvonia.swing.menu.ParseException e) {
                e.printStackTrace();
            }
    }


    /**
     * メニュー名一覧を取得します。<br>
     * 現在のライセンスに合わせたメインメニューのリストを返します。
     *
     * @return メニュー名一覧
     */
    private List<String> getMenuNameList() {
        // Parses the menu file again with the current license and collects each bar's key. Any
        // exception yields an empty list.
        List<String> menus = new ArrayList<String>();
        try {
            CommandBar[] bars = _parser.parse(_menuConfFile, _licenseInfo);
            for (CommandBar commandBar : bars) {
                menus.add(commandBar.getKey());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return menus;
    }


    /**
     * ライセンス情報が変更された場合にメニューの再構築を行います。<br>
     * 現在のライセンス情報が変化した場合に、それに合わせてメニュー表示を行うために使用されます。
     *
     */
    private void rebuildMenu() {
        // Rebuilding the bars would disturb the dock arrangement. So the current layout is first
        // saved to memory without frame bounds, the menus are rebuilt, and the saved layout is
        // loaded back, which keeps the window size and position untouched.
        byte[] layoutData = null;

        try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            LayoutPersistence layoutPersistence = getLayoutPersistence();
            layoutPersistence.setUseFrameBounds(false);
            layoutPersistence.saveLayoutTo(os);
            layoutData = os.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // メニューのリビルド
        buildMenu();

        // 保存しておいたレイアウトを復元する
        try (ByteArrayInputStream is = new ByteArrayInputStream(layoutData)) {
            getLayoutPersistence().loadLayoutFrom(is);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * 指定されたメニューにアイテムを追加します。
     *
     * メニュー名をスラッシュで分割した階層で指定します。<br>
     *
     * @param target メニュー名
     */
    public void addMenuItem(String target, Action item) {
        // target is a slash path such as "Tools/Export". The top-level menu whose text before '('
        // is "Tools" is looked up on the bar keyed "Menu bar", or created at the end. Then
        // "Export" is found or created beneath it, and the action is added to that last menu. The
        // "Menu bar" bar must exist.
        CommandBar bar = getDockableBarManager().
            getDockableBar("Menu bar");
        String[] menus = target.split("/");
        JMenu m = null;
        for (int i = 0; i < bar.getMenuCount(); i++) {
            JMenu menu = bar.getMenu(i);
            String name = extractMenuName(menu.getText());
            if (menus[0].equals(name)) {
                m = menu;
                break;
            }
        }

        if (m == null) {
            m = new JideMenu(menus[0]);
            bar.add(m);
        }

        for (int i = 1; i < menus.length; i++) {
            m = searchTargetMenu(m, menus[i]);
        }

        m.add(item);
    }
    /**
     * Removes any text from the first '(' onward, so "File(F)" becomes "File". Text without '(' is
     * returned unchanged, and null stays null.
     */
    private static String extractMenuName(String name) {
        if (name == null) {
            return null;
        }

        int idx = name.indexOf('(');
        if (idx == -1) {
            return name;
        } else {
            return name.substring(0, idx);
        }
    }
    /**
     * Returns the first item whose base name equals name and which is itself a JMenu. Null items
     * and matching items that are not menus are skipped. If nothing qualifies, a new submenu is
     * appended and returned, so repeated calls with the same name reuse it.
     */
    private static JMenu searchTargetMenu(JMenu menu, String name) {
        for (int i = 0; i < menu.getItemCount(); i++) {
            JMenuItem item = menu.getItem(i);
            if (item != null) {
                String name2 = extractMenuName(item.getText());
                if (! name.equals(name2)) {
                    continue;
                }

                if (item instanceof JMenu) {
                    return (JMenu) item;
                }
            }
        }

        JMenu item = new JideMenu(name);
        menu.add(item);
        return item;
    }


    /**
     * Can be called from any thread, because the message pane is updated later on the Swing event
     * thread.
     */
    public void postMessage(final Message msg) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                _messagePane.addMessage(msg);
            }
        });
    }


    @Override
    public void stateChanged(ApplicationEvent e) {
    }


    /**
     * Shows the new context's icon and title in the status label, or clears both when the context
     * is null or has no frame content.
     */
    @Override
    public void switchContext(ApplicationEvent e) {
        Icon icon = null;
        String text = "";

        Context c = (Context) e.getNewValue();
        if (c != null && c.hasFrameContent()) {
            icon = c.getFrameContent().getIcon();
            text = c.getFrameContent().getTitleString();
        }
        _label.setIcon(icon);
        _label.setText(text);

        // ServerHomeNodeの時、リスナを登録(ライセンスチェック用)。
        RootContext rc = getRootContext(e);

        // 状態変化時のリスナを登録
        if ( (rc != null && rc instanceof com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode)
                && _listenServerhomeNode != rc) {
            // Runs only when the root switches to a different server node. The old node's listener
            // is removed before a new one is attached. The new listener reads the license from rc,
            // which it captures, and rebuilds the menus on connect; on disconnect it clears the
            // license and rebuilds.
            if (_listenServerhomeNode != null) {
                _listenServerhomeNode.removeHomeNodeListener(_homeNodeListener);
            }
            _homeNodeListener = null;
            _homeNodeListener = new com.pelvonia.asteria.flowbuilder2.event.HomeNodeListener() {
                @Override
                public void connected(com.pelvonia.asteria.flowbuilder2.event.HomeNodeEvent e) {
                    _licenseInfo = rc.getLicenseInfo();
                    rebuildMenu();
                }

                @Override
                public void disconnected(com.pelvonia.asteria.flowbuilder2.event.HomeNodeEvent e) {
                    _licenseInfo = null;
                    rebuildMenu();
                }

                @Override
                public void refreshed(com.pelvonia.asteria.flowbuilder2.event.HomeNodeEvent e) {
                }
            };
            ((com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode) rc).addHomeNodeListener(_homeNodeListener);
            // Records the node so that the next switch to the same root skips registration.
            _listenServerhomeNode = (com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode) rc;
        }

        // 保持しているライセンス情報との変更チェック
        if (isLicenseChangeEvent(rc, _licenseInfo)) {
            // Rebuilds only when the root is a connected server node. A license difference on any
            // other root is noticed but leaves the menus as they are.
            if (rc instanceof com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode
                    && ((com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode)rc).isConnected()) {
                _licenseInfo = rc.getLicenseInfo();
                rebuildMenu();
            }
        }
    }


    /**
     * Takes the new context from the event and resolves it to its root context; the result can be
     * null.
     */
    private RootContext getRootContext(ApplicationEvent e) {
        Context c = (Context) e.getNewValue();
        return ContextUtil.getRootContext(c);
    }


    /**
     * ライセンス情報の変更を判断します。
     *
     * @param licenseInfo 現在のライセンス情報
     * @return ライセンス情報が変更された場合は、true
     */
    public boolean isLicenseChangeEvent(RootContext rc, LicenseInfo licenseInfo) {
        // Compares by reference, so a distinct but equal license object still counts as a change.
        // A null root never counts as one.
        if (rc != null && rc.getLicenseInfo() != licenseInfo) {
            return true;
        }
        return false;
    }


    /**
     * DockableFrame リスナクラスです。
     *
     */
    private class MyFrameAdapter extends FrameAdapter {

        /**
         * The frame activated most recently. Editing is stopped only when activation moves to a
         * different frame, so reactivating the same frame keeps an edit in progress.
         */
        private DockableFrame _current;

        /**
         * メインメニューとツールバーの有効／無効を変更します。
         */
        public void dockableFrameActivated(DockableFrameEvent e) {
            DockableFrame f = e.getDockableFrame();

            // 異なるフレームの場合は処理を行う
            if (_current != f) {
                // 編集を停止する
                _app.stopEditing();
                _current = f;
            }

            // A Tree pane sets every version-control action's target to 1, and a File pane sets it
            // to 2. Any other pane returns early, so the actions keep the target from the last
            // Tree or File activation.
            Container c = f.getContentPane();
            int target = -1;
            if (c == _app.getTreePane()) {
                target = 1;
            } else if (c == _app.getFilePane()) {
                target = 2;
            } else {
                return;
            }
            for (int i = 0; i < _vcActionList.size(); i++) {
                _vcActionList.get(i).setTarget(target);
            }
        }
    }


    /**
     * Any change in the tree or file table selection makes every version-control action recompute
     * its own enabled state.
     */
    private class VCListener
        implements TreeSelectionListener, ListSelectionListener {

        public void valueChanged(TreeSelectionEvent e) {
            calcEnabled();
        }

        public void valueChanged(ListSelectionEvent e) {
            calcEnabled();
        }

        private void calcEnabled() {
            for (int i = 0; i < _vcActionList.size(); i++) {
                _vcActionList.get(i).calcEnabled();
            }
        }
    }
}
