/*
 * Popup and double-click handling for server nodes in the tree. A double click connects a server
 * that is not connected yet. The popup offers connect, disconnect, refresh and delete, each
 * enabled from the server's connection state when the menu is built. Disconnect and delete both
 * disconnect first and then close the server's home by its full name, so no panes stay open for a
 * server that is gone. Delete asks for confirmation and then removes the node from the model that
 * owns it.
 */
package com.pelvonia.tool.report.ui.menu;

import com.pelvonia.asteria.gui.dialog.MessageDialog;
import com.pelvonia.tool.report.resource.UiResources;
import com.pelvonia.tool.report.ui.MainFrameInterface;
import com.pelvonia.tool.report.ui.tree.HomeNode;
import com.pelvonia.tool.report.ui.tree.ServerNode;
import com.pelvonia.tool.report.ui.tree.ServerTreeModel;

import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

public class ServerMenu extends HomeNodeMenu {

    public ServerMenu(MainFrameInterface app) {
        super(app);
    }

    @Override
    public void mouseDoubleClicked(Object node) {
        if(node instanceof ServerNode) {
            // Short-circuit evaluation means connect is tried only when the server is not
            // connected, and the status text changes only when connect succeeds.
            if(!((ServerNode)node).isConnected() && ((ServerNode)node).connect(_app))
                _app.setStatusText(UiResources.get("STATUS_CONNECTED_SERVER"));
        }
    }

    @Override
    public JPopupMenu getPopupMenu(Object node, Point p) {

        JPopupMenu menu = new JPopupMenu();
        menu.add(new ConnectAction(node));
        menu.add(new DisConnectAction(node));
        menu.addSeparator();
        // These casts require the node to be a HomeNode; ConnectAction and DisConnectAction accept
        // any Object and disable themselves instead.
        menu.add(new NewestNodeAction((HomeNode) node));
        menu.add(new RemoveNodeAction((HomeNode) node));
        return menu;
    }

    ///// 서버와 접속한다.
    private class ConnectAction extends AbstractAction {

        private ServerNode _node;
	    private String _name;

        public ConnectAction(Object node) {
            putValue(NAME, UiResources.get("MENU_CONNECT"));
            // A node that is not a ServerNode leaves _node null, so the action stays disabled and
            // actionPerformed cannot reach it.
            if(node instanceof ServerNode) {
                _node = (ServerNode)node;
                // 서버와 접속이 되어 있으면 ENABLE 하지 않는다.
                this.setEnabled(!_node.isConnected());
                _name = _node.getName();
            }
            else {
                this.setEnabled(false);
            }
        }

        public void actionPerformed(ActionEvent e) {

            // Checked again at click time in case the server connected after the menu was built.
            if(_node.isConnected()) return;
            doAction();
        }

        public void doAction() {

            if(_node.connect(_app)) {
                _app.setStatusText(UiResources.get("STATUS_CONNECTED_SERVER"));
            }
        }

    }

    ///// 서버와 접속끊는다.
    private class DisConnectAction extends AbstractAction {

        private ServerNode _node;

        public DisConnectAction(Object node) {

            putValue(NAME, UiResources.get("MENU_DISCONNECT"));

            if(node instanceof ServerNode) {
                _node = (ServerNode)node;
                this.setEnabled(_node.isConnected());
            }
            else {
                this.setEnabled(false);
            }
        }

        public void actionPerformed(ActionEvent e) {
            if(!_node.isConnected()) return;
            doAction();
        }

        /**
         * Disconnects first, then closes every pane under the server's home, then reports the
         * result in the status bar.
         */
        public void doAction() {
            _node.disconnect();
            _app.closeHome(_node.getFullName());
            _app.setStatusText(UiResources.get("STATUS_DISCONNECTED_SERVER"));
        }
    }

    ///// 서버를 삭제한다.
    private class RemoveNodeAction extends AbstractAction {
        private ServerNode _node;

        public RemoveNodeAction(HomeNode node) {
            _node = (ServerNode)node;

            putValue(NAME, UiResources.get("MENU_DELETE"));
            if(node instanceof ServerNode)
                this.setEnabled(true);
            else
                this.setEnabled(false);
        }

        public void actionPerformed(ActionEvent ev) {
            int res = MessageDialog.showConfirmDialog(_app.getServerTreePane(),
                                                      UiResources.get("MSG_Q_DELETE_SERVER"),
                                                      UiResources.get("MSG_DELETE_SERVER_TITLE"),
                                                      JOptionPane.YES_NO_OPTION,
                                                      JOptionPane.WARNING_MESSAGE);

            // Any answer other than Yes, including closing the dialog, leaves the server
            // untouched.
            if(res == JOptionPane.YES_OPTION) {
                if(_node.isConnected()) {
                    _node.disconnect();
                    _app.closeHome(_node.getFullName());
                }

                // The node is removed through its own model rather than the tree pane's current
                // model.
                ServerTreeModel model = _node.getServerModel();
                model.removeNode(_node);
                _app.setStatusText(UiResources.get("STATUS_DELETED_SERVER"));
            }
        }
    }
}
