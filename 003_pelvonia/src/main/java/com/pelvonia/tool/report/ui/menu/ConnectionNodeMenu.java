/*
 * Handles mouse and popup-menu input on connection nodes of the server tree. A double click brings
 * an already open connection pane to the front, or else runs the open action. The popup offers
 * open, close and refresh. Open and close find the enclosing server node by walking up the tree,
 * and they do nothing unless that server exists and is connected. Each menu sets which items are
 * enabled from the node's open state at the moment it is built.
 */
package com.pelvonia.tool.report.ui.menu;

import com.pelvonia.tool.report.resource.UiResources;
import com.pelvonia.tool.report.ui.MainFrameInterface;
import com.pelvonia.tool.report.ui.panel.ConnectionPane;
import com.pelvonia.tool.report.ui.tree.ConnectionNode;
import com.pelvonia.tool.report.ui.tree.HomeNode;
import com.pelvonia.tool.report.ui.tree.ServerNode;

import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreeNode;

public class ConnectionNodeMenu extends HomeNodeMenu {

    public ConnectionNodeMenu(MainFrameInterface app) {
        super(app);
    }

    @Override
    public void mouseDoubleClicked(Object node) {
      
      // Pane names are the server's full name followed by the connection name. For example, "srvA"
      // and "db1" look up "srvAdb1". NewestNodeAction uses the same key.
      ConnectionPane connectionPane = 
            _app.getConnectionPaneByName(getServerNode((TreeNode)node).getFullName()+((HomeNode)node).getName());

      if(connectionPane != null) {
          _app.setActiveConnectionPane(connectionPane);
      }
      else {
          // The event argument is null here; OpenAction never reads its event, so nothing fails.
          new OpenAction((TreeNode)node).actionPerformed(null);
      }
    }

    @Override
    public JPopupMenu getPopupMenu(Object node, Point p) {

        JPopupMenu menu = new JPopupMenu();
        menu.add(new OpenAction((TreeNode) node));
        // Inside this class this name refers to the nested CloseAction below, not the package's
        // exit action.
        menu.add(new CloseAction((TreeNode) node));
        menu.addSeparator();
        menu.add(new NewestNodeAction((HomeNode)node));

        return menu;
    }

    ///// 커넥션을 오픈한다.
    private class OpenAction extends AbstractAction {

        private ServerNode _node;
  		private String _connectionName;
  		
        public OpenAction(TreeNode node) {

            _node = getServerNode(node);
            putValue(NAME, UiResources.get("MENU_OPEN"));

		    // Only a ConnectionNode supplies a name and an enabled state. For any other node the
		    // name stays null and the action keeps its default enabled state.
		    if(node instanceof ConnectionNode) {

		    	_connectionName = ((ConnectionNode)node).getName();

		    	if(((ConnectionNode)node).isOpen()) {
		    		this.setEnabled(false);
		    	} else {
		    		this.setEnabled(true);
		    	}
		    }
        }

        public void actionPerformed(ActionEvent e) {
            // The server is checked again at click time, because its connection may have dropped
            // after the menu was built.
            if(_node == null || !_node.isConnected()) return;
            doAction(_connectionName);
        }

        public void doAction(String name) {
            _app.openConnection(_node,name);
        }
    }

    ///// 커넥션을 닫는다.
    private class CloseAction extends AbstractAction {

        private ServerNode _node;
        private String _connectionName;

        public CloseAction(TreeNode node) {
            _node = getServerNode(node);
            putValue(NAME, UiResources.get("MENU_CLOSE"));

            if(node instanceof ConnectionNode) {
                if(((ConnectionNode)node).isOpen()) {
                    this.setEnabled(true);
                } else {
                    this.setEnabled(false);
                }
	    		_connectionName = ((ConnectionNode)node).getName();
		    }
        }

        public void actionPerformed(ActionEvent e) {
            if(_node == null || !_node.isConnected()) return;
            doAction();
        }

        public void doAction() {
            _app.closeConnection(_node,_connectionName);
        }
    }

}
