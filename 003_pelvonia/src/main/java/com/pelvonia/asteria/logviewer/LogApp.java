/*
 * Main window of the log viewer. main loads the saved profile, hands it to the table, renderer,
 * analysis and login parts, and builds the window from its servers and log folders; exit collects
 * the same parts' settings into a fresh profile and writes it back. Opening a log reads its newest
 * page into a LogPane in the document area. Each change of the active pane goes through
 * fireActiveLogPaneChanged, which points the control bar, search bar, filter panel and server tree
 * at the new pane and then tells the registered listeners.
 */
package com.pelvonia.asteria.logviewer;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.gui.login.LoginDialog;
import com.pelvonia.asteria.gui.login.ServerInfo;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.profile.UserProfileParser;
import com.pelvonia.asteria.gui.profile.UserProfileSerializer;
import com.pelvonia.asteria.gui.util.ClientPathManager;
import com.pelvonia.asteria.log.parser.LogItemProvider;
import com.pelvonia.asteria.log.parser.SearchRequest;
import com.pelvonia.asteria.log.parser.SearchResult;
import com.pelvonia.asteria.logviewer.control.AnalyzeDialog;
import com.pelvonia.asteria.logviewer.control.ControlBar;
import com.pelvonia.asteria.logviewer.control.PageFilterPanel;
import com.pelvonia.asteria.logviewer.control.SearchBar;
import com.pelvonia.asteria.logviewer.event.LogAppEvent;
import com.pelvonia.asteria.logviewer.event.LogAppListener;
import com.pelvonia.asteria.logviewer.event.LogPaneEvent;
import com.pelvonia.asteria.logviewer.event.LogPaneListener;
import com.pelvonia.asteria.logviewer.menu.AnalyzeAction;
import com.pelvonia.asteria.logviewer.menu.CloseAction;
import com.pelvonia.asteria.logviewer.menu.ColumnVisibleAction;
import com.pelvonia.asteria.logviewer.menu.DateColumnFormatAction;
import com.pelvonia.asteria.logviewer.menu.FrameViewAction;
import com.pelvonia.asteria.logviewer.menu.OpenSearchDiaLogAction;
import com.pelvonia.asteria.logviewer.menu.ServerMenu;
import com.pelvonia.asteria.logviewer.resource.Resource;
import com.pelvonia.asteria.logviewer.table.LogItemRenderer;
import com.pelvonia.asteria.logviewer.table.LogTableModel;
import com.pelvonia.asteria.logviewer.tree.LogNode;
import com.pelvonia.asteria.logviewer.tree.ServerTreeModel;
import com.pelvonia.asteria.logviewer.tree.ServerTreePane;
import com.pelvonia.asteria.logviewer.util.DirectoryInfo;
import com.pelvonia.swing.menu.MenuUtil;
import com.jidesoft.action.CommandMenuBar;
import com.jidesoft.action.DefaultDockableBarDockableHolder;
import com.jidesoft.docking.DockContext;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.DockingManager;
import com.jidesoft.document.DocumentComponent;
import com.jidesoft.document.DocumentComponentAdapter;
import com.jidesoft.document.DocumentComponentEvent;
import com.jidesoft.document.DocumentPane;

import java.awt.Container;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.EventListenerList;

/**
 * Main window of the log viewer: one LogPane per opened log in the document area, with docked
 * frames for the server tree (left), the page filter (right) and the message of the selected log
 * line (below), each shown or hidden from the View menu. Panes are named by the home node's full
 * name followed by the log's file name. The servers, folders and settings are kept in the user
 * profile's LogApp.xconf.
 */
public class LogApp extends DefaultDockableBarDockableHolder {

    /** name the viewer logs in to servers with */
    public static final String APPLICATION_NAME = "LogViewer";

    /**
     * main reads the profile file and saveUserProfile writes it with this same namespace.
     */
    private static final String PROFILE_NAMESPACE = "http://www.pelvonia.com/asteria/flowengine/definition";

    private ServerTreePane _serverTreePane;
    private DocumentPane _docPane = new DocumentPane();
    /**
     * The preferred size of the message area is 5 rows by 40 columns.
     */
    private JTextArea _textArea = new JTextArea(5, 40);
    private ControlBar _controlBar = new ControlBar();
    private SearchBar _searchBar = new SearchBar();
    private PageFilterPanel _filterPanel = new PageFilterPanel();
    /**
     * Holds the listeners told of active-pane changes; the AnalyzeAction built in createMenuBar is
     * one of them.
     */
    private EventListenerList _listenerList = new EventListenerList();

    /** Starts the viewer on the servers, folders and settings of the user profile's LogApp.xconf. */
    public static void main(String[] args) throws IOException {
        Application.setupUI(null);
        File file = new File(ClientPathManager.getUserProfileDir(), ClientPathManager.LOGAPP_USERPROFILE_FILENAME);
        // Without a saved file an empty profile is used, so every setupProfile call below finds no
        // values.
        UserProfile profile = file.exists() ? new UserProfileParser(PROFILE_NAMESPACE).loadFromFile(file) : new UserProfile();
        LogTableModel.setupProfile(profile);
        LogItemRenderer.setupProfile(profile);
        AnalyzeDialog.setupProfile(profile);
        List<DirectoryInfo> dirs = new ArrayList<DirectoryInfo>();
        // A missing key gives an empty array, and entries that fail DirectoryInfo.isOK are
        // dropped.
        for (String dir : profile.getArray(DirectoryInfo.PROFILE_KEY, new String[0])) {
            if (DirectoryInfo.isOK(dir)) {
                dirs.add(new DirectoryInfo(dir));
            }
        }
        // getServers returns null when the profile has no server list, and that null is passed on
        // as it is.
        LogApp app = new LogApp(profile.getServers(), dirs.toArray(new DirectoryInfo[dirs.size()]));
        LoginDialog dlg = new LoginDialog(app);
        dlg.setupProfile(profile);
        LoginDialog.setCachedInstance(dlg);
        app.setVisible(true);
    }

    public LogApp(ServerInfo[] servers, DirectoryInfo[] dirs) {
        super(APPLICATION_NAME);
        // Closing the window does nothing by itself; the listener sends it to exit, which closes
        // the panes and saves the profile before the process ends.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent e) {
                exit();
            }
        });

        _serverTreePane = new ServerTreePane(this, servers, dirs);
        _textArea.setEditable(false);

        DockingManager dm = getDockingManager();
        // Log panes go in the workspace, the central area between the docked frames.
        dm.getWorkspace().add(_docPane);
        // The key becomes the frame's name, which createMenuBar reads back for the View menu; the
        // side given is only the starting side.
        addFrame("Servers", _serverTreePane, DockContext.DOCK_SIDE_WEST);
        addFrame("Filter", new JScrollPane(_filterPanel), DockContext.DOCK_SIDE_EAST);
        addFrame("Message", new JScrollPane(_textArea), DockContext.DOCK_SIDE_SOUTH);

        // The menu bar is built after the three frames are added, because its View menu lists the
        // frame names that exist at that moment.
        getDockableBarManager().addDockableBar(createMenuBar(servers));
        getDockableBarManager().addDockableBar(_controlBar);
        getDockableBarManager().addDockableBar(_searchBar);
        // The saved layout is loaded last, once every frame and bar exists for it to place.
        getLayoutPersistence().loadLayoutData();
    }

    private void addFrame(String key, Container content, int side) {
        DockableFrame frame = new DockableFrame(key);
        frame.setContentPane(content);
        frame.setInitSide(side);
        getDockingManager().addFrame(frame);
    }

    /**
     * File: add a server or a log folder, exit. View: each docked frame, each table column, the
     * date column's format. Tool: search the active log, analyse the flow service log.
     */
    private CommandMenuBar createMenuBar(ServerInfo[] servers) {
        CommandMenuBar bar = new CommandMenuBar(APPLICATION_NAME);
        ServerMenu serverMenu = new ServerMenu(this, servers);
        JMenu file = MenuUtil.createJMenu(Resource.getString("Menu.File"), 'F');
        file.add(MenuUtil.createJMenuItem(serverMenu.getAddServerAction()));
        file.add(MenuUtil.createJMenuItem(serverMenu.getAddDirectoryAction()));
        file.addSeparator();
        file.add(MenuUtil.createJMenuItem(new CloseAction(this)));
        JMenu view = MenuUtil.createJMenu(Resource.getString("Menu.View"), 'V');
        for (String key : getDockingManager().getAllFrameNames()) {
            view.add(MenuUtil.createJCheckBoxMenuItem(new FrameViewAction(getDockingManager().getFrame(key))));
        }
        view.addSeparator();
        // Makes one item for each column index from COL_PAGE_NO through COL_MESSAGE, inclusive.
        for (int col = LogTableModel.COL_PAGE_NO; col <= LogTableModel.COL_MESSAGE; col++) {
            view.add(MenuUtil.createJCheckBoxMenuItem(new ColumnVisibleAction(this, col)));
        }
        view.add(MenuUtil.createJCheckBoxMenuItem(new DateColumnFormatAction(this)));
        JMenu tool = MenuUtil.createJMenu(Resource.getString("Menu.Tool"), 'T');
        tool.add(MenuUtil.createJMenuItem(new OpenSearchDiaLogAction(this)));
        AnalyzeAction analyze = new AnalyzeAction(this);
        // Registering the action lets it follow every change of the active pane.
        addLogAppListener(analyze);
        tool.add(MenuUtil.createJMenuItem(analyze));
        bar.add(file);
        bar.add(view);
        bar.add(tool);
        return bar;
    }

    public ServerTreePane getServerTreePane() {
        return _serverTreePane;
    }

    /**
     * Reads the newest page of the provider's log and shows it in a new pane named fullName,
     * which becomes the active pane.
     */
    public void openLog(LogItemProvider provider, String homeName, String fullName, LogNode node)
            throws IOException {
        // The request asks for the newest entries and a page count, so the pane opens on the last
        // page.
        SearchRequest request = new SearchRequest(1000);
        request.setCountPage(true);
        request.setReturnNew(true);
        SearchResult result = provider.search(request);
        // The pane takes fullName as its name; openDocument, setActiveLogPane, closeLog and
        // getLogPane all find it by that name.
        final LogPane log = new LogPane(provider, result, provider.getFileName(), homeName, fullName, this, node);
        // Both bars follow this pane's loading, and the listener below refreshes the filter
        // panel's page after each load.
        log.addLogPaneListener(_controlBar);
        log.addLogPaneListener(_searchBar);
        log.addLogPaneListener(new LogPaneListener() {
            public void logLoading(LogPaneEvent e) {
            }

            public void logLoaded(LogPaneEvent e) {
                _filterPanel.setCurrentLogPage();
            }
        });
        // Activating or closing this pane in the document area, whether by the user or by code,
        // ends in fireActiveLogPaneChanged.
        log.addDocumentComponentListener(new DocumentComponentAdapter() {
            public void documentComponentActivated(DocumentComponentEvent e) {
                fireActiveLogPaneChanged();
            }

            public void documentComponentClosed(DocumentComponentEvent e) {
                fireActiveLogPaneChanged();
            }
        });
        // The document must be opened first, because setActiveLogPane looks the pane up by name.
        _docPane.openDocument(log);
        setActiveLogPane(log);
    }

    public void closeLog(LogPane log) {
        _docPane.closeDocument(log.getName());
        // This fires directly, in addition to the pane's own close listener.
        fireActiveLogPaneChanged();
    }

    /**
     * Closes every pane opened from the home node with the given full name.
     */
    public void closeHome(String homeName) {
        // The names are taken as an array before any pane closes, so closing panes does not
        // disturb the loop.
        String[] names = getLogPaneNames();
        for (int i = 0; i < names.length; i++) {
            LogPane log = getLogPane(names[i]);
            if (log != null && homeName.equals(log.getHomeName())) {
                closeLog(log);
            }
        }
    }

    public LogPane getActiveLogPane() {
        DocumentComponent doc = _docPane.getActiveDocument();
        // Returns null when there is no active document or when it is not a LogPane.
        return (doc instanceof LogPane) ? (LogPane) doc : null;
    }

    public void setActiveLogPane(LogPane log) {
        _docPane.setActiveDocument(log.getName());
        fireActiveLogPaneChanged();
    }

    public String[] getLogPaneNames() {
        return _docPane.getDocumentNames();
    }

    public LogPane getLogPane(String name) {
        DocumentComponent doc = _docPane.getDocument(name);
        return (doc instanceof LogPane) ? (LogPane) doc : null;
    }

    /**
     * @param name pane name: the home node's full name followed by the file name
     */
    public LogPane getLogPaneByName(String name) {
        return getLogPane(name);
    }

    /**
     * Returns the first pane showing the file. With bExact the provider's file name must equal
     * fileName; otherwise only the names after the last '/' are compared.
     */
    public LogPane getLogPaneByFileName(String fileName, boolean bExact) {
        // For example, with bExact false "logs/app/flow.log" is reduced to "flow.log", so a pane
        // showing "other/flow.log" also matches.
        String target = bExact ? fileName : baseName(fileName);
        String[] names = getLogPaneNames();
        for (int i = 0; i < names.length; i++) {
            LogPane log = getLogPane(names[i]);
            if (log == null) {
                continue;
            }
            String file = bExact ? log.getFileName() : baseName(log.getFileName());
            if (target.equals(file)) {
                return log;
            }
        }
        return null;
    }

    /**
     * With no '/', lastIndexOf gives -1 and the whole path is returned; a path ending in '/' gives
     * "".
     */
    private static String baseName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Shows the message of the selected log line; "" clears it. */
    public void setTextArea(String text) {
        _textArea.setText(text);
        // Moving the caret to the start scrolls the area back to the top of the new text.
        _textArea.setCaretPosition(0);
    }

    public void addLogAppListener(LogAppListener l) {
        _listenerList.add(LogAppListener.class, l);
    }

    public void removeLogAppListener(LogAppListener l) {
        _listenerList.remove(LogAppListener.class, l);
    }

    private void fireActiveLogPaneChanged() {
        // The active pane is read after the change, so each part receives the pane now active, or
        // null.
        LogPane log = getActiveLogPane();
        _controlBar.setCurrentLog(log);
        _searchBar.setCurrentLog(log);
        _filterPanel.setCurrentLog(log);
        _serverTreePane.setCurrentLog(log);
        // With no active pane the message area is cleared; otherwise it keeps its text until
        // another line is selected.
        if (log == null) {
            setTextArea("");
        }
        // One event is shared by all listeners, which are called in the order they were added.
        LogAppEvent e = new LogAppEvent(this);
        LogAppListener[] ls = _listenerList.getListeners(LogAppListener.class);
        for (int i = 0; i < ls.length; i++) {
            ls[i].activeLogPaneChanged(e);
        }
    }

    /**
     * Closes every pane, which closes their providers, saves the server tree to the user profile
     * and ends the viewer.
     */
    public void exit() {
        // The names are copied before any pane is closed, and closing each pane closes its
        // provider.
        List<String> names = new ArrayList<String>();
        for (String name : getLogPaneNames()) {
            names.add(name);
        }
        for (String name : names) {
            _docPane.closeDocument(name);
        }
        saveUserProfile();
        dispose();
        System.exit(0);
    }

    /**
     * IO errors are ignored so exit still quits.
     */
    private void saveUserProfile() {
        // The profile starts empty, so only the values put in by the four collectProfile calls are
        // written; other entries of the loaded file are not kept.
        UserProfile profile = new UserProfile();
        ServerTreeModel.collectProfile(profile);
        LogTableModel.collectProfile(profile);
        LogItemRenderer.collectProfile(profile);
        AnalyzeDialog.collectProfile(profile);
        try {
            UserProfileSerializer ser = new UserProfileSerializer(PROFILE_NAMESPACE, "LogApp");
            ser.serialize(profile);
            File base = ClientPathManager.getUserProfileDir();
            if (!base.exists()) base.mkdirs();
            ser.saveToFile(new File(base, ClientPathManager.LOGAPP_USERPROFILE_FILENAME));
        }
        catch (IOException ignore) {}
    }
}
