/*
 * Supplies the log tree's popup menu and its double-click handling. A LogNode gets Open, Close and
 * Open Past Log, the last acting on the node's parent holder; a LogHolderNode gets only Open Past
 * Log. A left double-click on a LogNode brings its open pane forward, or opens the log through
 * OpenAction if no pane exists. The actions walk up the tree to the nearest HomeNode, which
 * supplies the providers for log items and file lists. OpenPastLogAction shows past files in
 * OpenPastLogDialog, adds a LogNode child when the file has none, and then reuses OpenAction to
 * open it.
 */
package com.pelvonia.asteria.logviewer.menu;

import com.pelvonia.asteria.gui.dialog.MessageDialog;
import com.pelvonia.asteria.log.parser.LogItemProvider;
import com.pelvonia.asteria.log.parser.LogListProvider;
import com.pelvonia.asteria.logviewer.LogApp;
import com.pelvonia.asteria.logviewer.LogPane;
import com.pelvonia.asteria.logviewer.resource.Resource;
import com.pelvonia.asteria.logviewer.tree.ApplicationLogNode;
import com.pelvonia.asteria.logviewer.tree.HomeNode;
import com.pelvonia.asteria.logviewer.tree.LogHolderNode;
import com.pelvonia.asteria.logviewer.tree.LogNode;
import com.pelvonia.swing.menu.PopupMenuProvider;
import com.pelvonia.swing.tree.NodeMouseListener;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreeNode;

public class LogNodeMenu implements PopupMenuProvider, NodeMouseListener
{
    private LogApp      _app;

    public LogNodeMenu(LogApp app)
    {
        _app = app;
    }

    public JPopupMenu getPopupMenu(Object node, Point point)
    {
        // The parent of a LogNode is cast to LogHolderNode, so a LogNode must sit directly under a
        // holder.
        LogHolderNode lhn = null;
        LogNode ln = null;
        // Nodes of any other type get no menu; null is returned.
        if (node instanceof LogNode) {
            ln = (LogNode)node;
            lhn = (LogHolderNode)ln.getParent();
        }
        else if (node instanceof LogHolderNode) {
            lhn = (LogHolderNode)node;
        }
        else
            return null;
        
        JPopupMenu menu = new JPopupMenu();
        if (ln != null) {
            menu.add(new OpenAction(ln));
            menu.add(new CloseAction(ln));
            menu.addSeparator();
        }
        menu.add(new OpenPastLogAction(lhn));
        
        return menu;
    }

    public void mousePressed(Object o, MouseEvent e)
    {
    }
    public void mouseReleased(Object o, MouseEvent e)
    {
    }
    public void mouseClicked(Object o, MouseEvent e)
    {
        // Only a left-button double-click acts; single clicks and other buttons are ignored.
        if ((e.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK && 
            e.getClickCount() == 2) {
            if (!(o instanceof LogNode))
                return;
            LogNode node = (LogNode)o;
            // Open panes are looked up by the home node's full name joined with the file name. A
            // pane that is found is activated instead of opening the log a second time.
            LogPane log = _app.getLogPaneByName(getHomeNode(node).getFullName() + node.getFileName());
            if (log != null)
                _app.setActiveLogPane(log);
            else {
                new OpenAction(node)
                    .actionPerformed(null );
            }
        }
    }

    /**
     * With bOpen true the result is true when no pane shows the file; with bOpen false it is true
     * when one does.
     */
    private boolean calcEnabled(LogNode node, boolean bOpen)
    {
        LogPane log = _app.getLogPaneByFileName(node.getFileName(), true);
        if (bOpen)
            return log == null;
        else
            return log != null;
    }
    
    /**
     * Walks from the node itself up through its parents. If the root is passed without meeting a
     * HomeNode, it throws IllegalStateException, so every node acted on must sit under a HomeNode.
     */
    private HomeNode getHomeNode(TreeNode node)
    {
        for ( ; node != null; node = node.getParent()) {
            if (node instanceof HomeNode)
                return (HomeNode)node;
        }
        throw new IllegalStateException();
    }
    
    /**
     * Same walk as getHomeNode, but returns the home node's list provider; an IOException from
     * that call reaches the caller.
     */
    private LogListProvider getLogListProvider(TreeNode node) throws IOException
    {
        for ( ; node != null; node = node.getParent()) {
            if (node instanceof HomeNode)
                return ((HomeNode)node).getLogListProvider();
        }
        throw new IllegalStateException();
    }

    
    private class OpenAction extends AbstractAction
    {
        private LogNode     _node;

        public OpenAction(LogNode node)
        {
            _node = node;
            
            char n = 'O';
            
            putValue(Action.NAME, Resource.getString("Menu.OpenLog"));
            putValue(Action.MNEMONIC_KEY, new Integer(n));
        }
        
        /**
         * An IOException from the provider or from openLog is shown in an error dialog, and no log
         * is opened.
         */
        public void actionPerformed(ActionEvent e)
        {
            try {
                HomeNode hNode = getHomeNode(_node);
                LogItemProvider provider = hNode.getLogItemProvider(_node.getFileName());
                _app.openLog(provider, hNode.getFullName(), _node.getFullName(), _node);
            } catch (IOException ex) {
                MessageDialog.showError(ex);
                return;
            }
        }
    }

    private class CloseAction extends AbstractAction
    {
        private LogNode     _node;

        public CloseAction(LogNode node)
        {
            _node = node;
            
            char n = 'C';
            
            putValue(Action.NAME, Resource.getString("Menu.CloseLog"));
            putValue(Action.MNEMONIC_KEY, new Integer(n));

            // The enabled state is fixed when the menu is built. actionPerformed checks it again
            // because panes may have closed since then.
            setEnabled(calcEnabled(_node, false ));
        }
        
        public void actionPerformed(ActionEvent e)
        {
            if (!calcEnabled(_node, false ))
                return;
            LogPane log = _app.getLogPaneByFileName(_node.getFileName(), true);
            // The lookup repeats until it finds nothing, so every pane showing this file is
            // closed, not only the first.
            while (log != null) {
                _app.closeLog(log);
                log = _app.getLogPaneByFileName(_node.getFileName(), true);
            }
        }
    }

    private class OpenPastLogAction extends AbstractAction
    {
        private LogHolderNode   _node;

        public OpenPastLogAction(LogHolderNode node)
        {
            _node = node;
            
            char n = 'P';
            
            putValue(Action.NAME, Resource.getString("Menu.OpenPastLog"));
            putValue(Action.MNEMONIC_KEY, new Integer(n));
        }
        
        public void actionPerformed(ActionEvent e)
        {
            // Holders under an ApplicationLogNode query the file list with the key "application"
            // and add that key as a path prefix to the chosen file. For example, picking "x.1"
            // gives "application/x.1". Other holders use their own name as the key.
            boolean bApp = _node.getParent() instanceof ApplicationLogNode;
            String prefix = _node.getName();
            
            String key = bApp ? "application" : _node.getName();
            
            ArrayList list = new ArrayList();
            try {
                LogListProvider listProvider = getLogListProvider(_node);
                String[] files = listProvider.getLogFileNames(key);
                // Keeps names that start with the holder's name but differ from it. For example,
                // prefix "a" keeps "a.1" and drops "a".
                // A folder without any such log gives no list at all.
                for (int i = 0; files != null && i < files.length; i++) {
                    if (!prefix.equals(files[i])) {
                        if (files[i].startsWith(prefix))
                            list.add(files[i]);
                    }
                }
                if (list.size() == 0) {
                    MessageDialog.showMessage(Resource.getString("OpenPastLog.NotFound"));
                    return;
                }
            } catch (IOException ex) {
                MessageDialog.showError(ex);
                return;
            }
            
            // The dialog is modal, so setVisible blocks until Select or Cancel hides it.
            OpenPastLogDialog dlg = new OpenPastLogDialog(_app, list);
            try {
                dlg.setVisible(true);
                
                if (!dlg.isOK())
                    return;
                String filename = dlg.getSelectedFileName();
                if (bApp)
                    filename = key + "/" + filename;
                
                // An existing child for the file is reused, so repeated opens add no duplicate
                // nodes. A new node takes its name from getPastLogName applied to the bare
                // selected name, without the "application/" prefix.
                LogNode node = _node.getChildByFileName(filename);
                if (node == null) {
                    node = new LogNode(_node, _node.getPastLogName(dlg.getSelectedFileName()), filename);
                    _node.addChild(node);
                }

                new OpenAction(node).actionPerformed(e );
                
            }
            finally {
                // Disposing in finally frees the dialog after every outcome, including cancel and
                // exceptions from the open.
                dlg.dispose();
            }
        }
    }
}
