/*
 * Shows the server tree model in a scrollable JTreeEx, sends mouse and context-menu handling to
 * handlers chosen by node class, and follows the model's events. The constructor builds the model
 * from the given servers and directories. It wires ServerMenu to server nodes, directory nodes and
 * the default, and LogNodeMenu to log holder and log nodes, then registers the pane as a model
 * listener. Each model event makes its path visible, and insertions and structure changes also
 * expand it. setCurrentLog selects the node of a log pane by building the node's full path from
 * the root.
 */
package com.pelvonia.asteria.logviewer.tree;

import com.pelvonia.asteria.gui.login.ServerInfo;
import com.pelvonia.asteria.logviewer.LogApp;
import com.pelvonia.asteria.logviewer.LogPane;
import com.pelvonia.asteria.logviewer.menu.LogNodeMenu;
import com.pelvonia.asteria.logviewer.menu.ServerMenu;
import com.pelvonia.asteria.logviewer.util.DirectoryInfo;
import com.pelvonia.gui.description.MultilineToolTip;
import com.pelvonia.swing.tree.JTreeEx;

import java.util.ArrayList;

import javax.swing.JScrollPane;
import javax.swing.JToolTip;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class ServerTreePane extends JScrollPane implements TreeModelListener {
    private ServerTreeModel _model = null;
    private JTreeEx _tree = null;
    private LogApp _app = null;

    public ServerTreePane(LogApp logApp, ServerInfo[] server, DirectoryInfo[] dirs) {
        this._app = logApp;
        this._model = new ServerTreeModel(server, dirs);
        this._tree = new JTreeEx(this._model);
        this.getViewport().add(this._tree);
        
        ServerMenu sm = new ServerMenu(this._app, server);
        this._tree.addDefaultMenuProvider(sm);
        this._tree.addNodeMouseListener(ServerNode.class, sm);
        this._tree.addMenuProvider(ServerNode.class, sm);
        this._tree.addNodeMouseListener(DirectoryNode.class, sm);
        this._tree.addMenuProvider(DirectoryNode.class, sm);

        LogNodeMenu lnpm = new LogNodeMenu(this._app);
        this._tree.addNodeMouseListener(LogHolderNode.class,lnpm);
        this._tree.addMenuProvider(LogHolderNode.class, lnpm);
        this._tree.addNodeMouseListener(LogNode.class, lnpm);
        this._tree.addMenuProvider(LogNode.class, lnpm);
        
        // Registered only after _tree exists, so every event handler below finds the tree set.
        this._model.addTreeModelListener(this);
    }
    
    public ServerTreeModel getServerTreeModel() {
    	return this._model;
    }

	/* (non-Javadoc)
	 * @see javax.swing.event.TreeModelListener#treeNodesChanged(
	 * javax.swing.event.TreeModelEvent)
	 */
	@Override
    public void treeNodesChanged(TreeModelEvent e) {
        // Events fired by ServerTreeModel's own change methods carry the root path, so this keeps
        // the top level shown after a node changes.
        TreePath path = e.getTreePath();
        this._tree.makeVisible(path);
	}

	/* (non-Javadoc)
	 * @see javax.swing.event.TreeModelListener#treeNodesInserted(
	 * javax.swing.event.TreeModelEvent)
	 */
	@Override
    public void treeNodesInserted(TreeModelEvent e) {
        TreePath path = e.getTreePath();
        this._tree.makeVisible(path);
        // Expanding as well as showing the path makes a newly inserted top-level node appear at
        // once.
        this._tree.expandPath(path);
	}

	/* (non-Javadoc)
	 * @see javax.swing.event.TreeModelListener#treeNodesRemoved(
	 * javax.swing.event.TreeModelEvent)
	 */
	@Override
    public void treeNodesRemoved(TreeModelEvent e) {
        TreePath path = e.getTreePath();
        this._tree.makeVisible(path);
	}

	/* (non-Javadoc)
	 * @see javax.swing.event.TreeModelListener#treeStructureChanged(
	 * javax.swing.event.TreeModelEvent)
	 */
	@Override
    public void treeStructureChanged(TreeModelEvent e) {
        TreePath path = e.getTreePath();
        this._tree.makeVisible(path);
        this._tree.expandPath(path);
	}
	
	public void refresh() {
        // A path that holds only the model is the root path.
        TreePath path = new TreePath(this._model);
        this._tree.makeVisible(path);
	}
	
    public JToolTip createToolTip() {
        MultilineToolTip mlt = new MultilineToolTip();
        mlt.getDescription().setWidthLimit(Integer.MAX_VALUE);
        mlt.setComponent(this);
        return mlt;
    }
    
    public void setCurrentLog(LogPane log) {
        // With no log pane the current selection is left unchanged.
        if( log == null ) {
        	return;
        }
        
        fireLogPaneChanged(log.getLogNode());
    }

    private void fireLogPaneChanged(TreeNode node) {
        ArrayList list = new ArrayList();
        // Climbs parent links from the log's node; every ancestor chain must end at the
        // ServerTreeModel, or this loop never stops normally.
        while(!(node instanceof ServerTreeModel)) {
        	list.add(node);
        	node = node.getParent();
        }
        
        // The nodes were collected from leaf to root, so they are copied in reverse after the
        // model: for a chain A to B to the model, the list is [A, B] and the path becomes [model,
        // B, A].
        Object[] obj = new Object[list.size() + 1];
        obj[0] = this._model;
        int index = 1;
        for(int i=list.size()-1;i>=0;i--) {
        	obj[index++] = list.get(i);
        }
        
        TreePath path = new TreePath(obj);
        // Selecting the full path marks the log pane's own node in the tree.
        this._tree.setSelectionPath(path);
    }
}
