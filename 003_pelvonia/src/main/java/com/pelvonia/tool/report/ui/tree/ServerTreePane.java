package com.pelvonia.tool.report.ui.tree;

import com.pelvonia.asteria.gui.login.ServerInfo;
import com.pelvonia.gui.description.MultilineToolTip;
import com.pelvonia.swing.tree.JTreeEx;
import com.pelvonia.tool.report.resource.UiResources;
import com.pelvonia.tool.report.ui.MainFrameInterface;
import com.pelvonia.tool.report.ui.menu.ConnectionNodeMenu;
import com.pelvonia.tool.report.ui.menu.ServerMenu;

import javax.swing.JScrollPane;
import javax.swing.JToolTip;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

/**
 * Scroll pane that hosts the server tree (servers and their RDB connections) and keeps the paths
 * its model reports visible.
 */
public class ServerTreePane extends JScrollPane implements TreeModelListener {
    private ServerTreeModel _model = null;
    private JTreeEx _tree = null;
    private MainFrameInterface _app = null;

    public ServerTreePane(MainFrameInterface app, ServerInfo[] servers) {
        _app = app;
        _model = new ServerTreeModel(servers == null ? new ServerInfo[0] : servers);
        _tree = new JTreeEx(_model);
        _tree.setRootVisible(false);
        _tree.setShowsRootHandles(true);
        getViewport().add(_tree);

        // ServerMenu serves server nodes and clicks on empty space, ConnectionNodeMenu the
        // connection nodes.
        ServerMenu sm = new ServerMenu(_app);
        _tree.addDefaultMenuProvider(sm);
        _tree.addNodeMouseListener(ServerNode.class, sm);
        _tree.addMenuProvider(ServerNode.class, sm);

        ConnectionNodeMenu cm = new ConnectionNodeMenu(_app);
        _tree.addNodeMouseListener(ConnectionNode.class, cm);
        _tree.addMenuProvider(ConnectionNode.class, cm);

        _model.addTreeModelListener(this);
    }

    public ServerTreeModel getServerTreeModel() {
        return _model;
    }

    public JTreeEx getTree() {
        return _tree;
    }

    /**
     * Number of registered servers.
     */
    public int getServerCount() {
        return _model.getChildCount(_model.getRoot());
    }

    /**
     * Connects the first registered server, asking for the login when needed.
     */
    public boolean connectFirstServer() {
        if (getServerCount() == 0) {
            return false;
        }
        ServerNode node = (ServerNode) _model.getChild(_model.getRoot(), 0);
        boolean connected = node.connect(_app);
        if (connected) {
            _app.setStatusText(UiResources.get("STATUS_CONNECTED_SERVER"));
            _tree.expandPath(new TreePath(new Object[] { _model.getRoot(), node }));
        }
        return connected;
    }

    public void treeNodesChanged(TreeModelEvent e) {
        _tree.makeVisible(e.getTreePath());
        _tree.repaint();
    }

    public void treeNodesInserted(TreeModelEvent e) {
        TreePath path = e.getTreePath();
        _tree.makeVisible(path);
        _tree.expandPath(path);
    }

    public void treeNodesRemoved(TreeModelEvent e) {
        _tree.makeVisible(e.getTreePath());
    }

    public void treeStructureChanged(TreeModelEvent e) {
        TreePath path = e.getTreePath();
        _tree.makeVisible(path);
        _tree.expandPath(path);
    }

    public JToolTip createToolTip() {
        MultilineToolTip mlt = new MultilineToolTip();
        mlt.getDescription().setWidthLimit(Integer.MAX_VALUE);
        mlt.setComponent(this);
        return mlt;
    }
}
