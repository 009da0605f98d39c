package com.pelvonia.asteria.logviewer;

import com.pelvonia.asteria.gui.login.ServerInfo;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.profile.UserProfileSerializer;
import com.pelvonia.asteria.gui.util.ClientPathManager;
import com.pelvonia.asteria.log.parser.LogItemProvider;
import com.pelvonia.asteria.log.parser.SearchRequest;
import com.pelvonia.asteria.log.parser.SearchResult;
import com.pelvonia.asteria.logviewer.control.ControlBar;
import com.pelvonia.asteria.logviewer.control.SearchBar;
import com.pelvonia.asteria.logviewer.event.LogAppEvent;
import com.pelvonia.asteria.logviewer.event.LogAppListener;
import com.pelvonia.asteria.logviewer.tree.LogNode;
import com.pelvonia.asteria.logviewer.tree.ServerTreeModel;
import com.pelvonia.asteria.logviewer.tree.ServerTreePane;
import com.pelvonia.asteria.logviewer.util.DirectoryInfo;
import com.jidesoft.document.DocumentComponent;
import com.jidesoft.document.DocumentComponentAdapter;
import com.jidesoft.document.DocumentComponentEvent;
import com.jidesoft.document.DocumentPane;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.event.EventListenerList;

/**
 * Main window of the log viewer: the server tree on the left, one LogPane per opened log in the
 * document area, and the message of the selected log line below. Panes are named by the home
 * node's full name followed by the log's file name.
 */
public class LogApp extends JFrame {

    /** name the viewer logs in to servers with */
    public static final String APPLICATION_NAME = "LogViewer";

    private ServerTreePane _serverTreePane;
    private DocumentPane _docPane = new DocumentPane();
    private JTextArea _textArea = new JTextArea(5, 40);
    private ControlBar _controlBar = new ControlBar();
    private SearchBar _searchBar = new SearchBar();
    private EventListenerList _listenerList = new EventListenerList();

    public LogApp(ServerInfo[] servers, DirectoryInfo[] dirs) {
        super(APPLICATION_NAME);
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent e) {
                exit();
            }
        });

        _serverTreePane = new ServerTreePane(this, servers, dirs);
        _textArea.setEditable(false);

        JPanel bars = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        bars.add(_controlBar);
        bars.add(_searchBar);

        JSplitPane right = new JSplitPane(JSplitPane.VERTICAL_SPLIT, _docPane, new JScrollPane(_textArea));
        right.setResizeWeight(1.0);
        JSplitPane main = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, _serverTreePane, right);

        getContentPane().add(bars, BorderLayout.NORTH);
        getContentPane().add(main, BorderLayout.CENTER);
        setSize(1000, 700);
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
        SearchRequest request = new SearchRequest(1000);
        request.setCountPage(true);
        request.setReturnNew(true);
        SearchResult result = provider.search(request);
        final LogPane log = new LogPane(provider, result, provider.getFileName(), homeName, fullName, this, node);
        log.addLogPaneListener(_controlBar);
        log.addLogPaneListener(_searchBar);
        log.addDocumentComponentListener(new DocumentComponentAdapter() {
            public void documentComponentActivated(DocumentComponentEvent e) {
                fireActiveLogPaneChanged();
            }

            public void documentComponentClosed(DocumentComponentEvent e) {
                fireActiveLogPaneChanged();
            }
        });
        _docPane.openDocument(log);
        setActiveLogPane(log);
    }

    public void closeLog(LogPane log) {
        _docPane.closeDocument(log.getName());
        fireActiveLogPaneChanged();
    }

    /**
     * Closes every pane opened from the home node with the given full name.
     */
    public void closeHome(String homeName) {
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

    private static String baseName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Shows the message of the selected log line; "" clears it. */
    public void setTextArea(String text) {
        _textArea.setText(text);
        _textArea.setCaretPosition(0);
    }

    public void addLogAppListener(LogAppListener l) {
        _listenerList.add(LogAppListener.class, l);
    }

    public void removeLogAppListener(LogAppListener l) {
        _listenerList.remove(LogAppListener.class, l);
    }

    private void fireActiveLogPaneChanged() {
        LogPane log = getActiveLogPane();
        _controlBar.setCurrentLog(log);
        _searchBar.setCurrentLog(log);
        _serverTreePane.setCurrentLog(log);
        if (log == null) {
            setTextArea("");
        }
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
        UserProfile profile = new UserProfile();
        ServerTreeModel.collectProfile(profile);
        try {
            UserProfileSerializer ser = new UserProfileSerializer("http://www.pelvonia.com/asteria/flowengine/definition", "LogApp");
            ser.serialize(profile);
            File base = ClientPathManager.getUserProfileDir();
            if (!base.exists()) base.mkdirs();
            ser.saveToFile(new File(base, ClientPathManager.LOGAPP_USERPROFILE_FILENAME));
        }
        catch (IOException ignore) {}
    }
}
