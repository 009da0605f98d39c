/*
 * Base for the tree-node menus. It supplies the shared add-server popup, turns left-button double
 * clicks into mouseDoubleClicked calls for subclasses, and provides a refresh action. The
 * add-server action loops the cached login dialog until a login succeeds or the user cancels, and
 * only then adds the server to the tree model. Refreshing a server records which connection panes
 * are open, disconnects, closes its home, reconnects, and reopens those panes later on the event
 * thread. Refreshing a connection clears its selected table and reopens it.
 */
package com.pelvonia.tool.report.ui.menu;

import com.pelvonia.asteria.gui.login.LoginDialog;
import com.pelvonia.asteria.gui.login.ServerInfo;
import com.pelvonia.swing.menu.PopupMenuProvider;
import com.pelvonia.swing.tree.NodeMouseListener;
import com.pelvonia.tool.report.resource.UiResources;
import com.pelvonia.tool.report.ui.MainFrameInterface;
import com.pelvonia.tool.report.ui.panel.ConnectionPane;
import com.pelvonia.tool.report.ui.tree.ConnectionNode;
import com.pelvonia.tool.report.ui.tree.HomeNode;
import com.pelvonia.tool.report.ui.tree.ServerNode;
import com.pelvonia.tool.report.ui.tree.ServerTreeModel;
import com.pelvonia.tool.report.ui.tree.ServerTreePane;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

public abstract class HomeNodeMenu implements PopupMenuProvider, NodeMouseListener {

   protected MainFrameInterface _app;
   protected AddServerAction _addServerAction;//LoginDialog로 부터 ServerInfo를 가져온다.
   protected ServerTreePane _serverTreePane;

   /**
    * The tree pane is read once here, so the app must already return it when a menu is
    * constructed.
    */
   public HomeNodeMenu(MainFrameInterface app) {
      _app = app;
      _serverTreePane = _app.getServerTreePane();
      _addServerAction = new AddServerAction();
   }

   public JPopupMenu getPopupMenu(Object node, Point p) {
      JPopupMenu menu = new JPopupMenu();
      menu.add(getAddServerAction());
      return menu;
   }

   /**
    * The search starts at the parent, so passing a ServerNode itself does not return it. The
    * result is null for a null node or when the root is reached without finding a ServerNode.
    */
   public static ServerNode getServerNode(TreeNode node){
      if(node != null){
         TreeNode parentNode = node.getParent();
         if(parentNode != null) {
            if(parentNode instanceof ServerNode) return (ServerNode)parentNode;
            else return getServerNode(parentNode);
         }
      }
      return null;
   }

//////////////////////////////NodeMouseListener/////////
   public void mouseClicked(Object node,MouseEvent e) {
      // Only the left button counts, and only a click count of exactly 2. A third rapid click
      // reports a count of 3 and is ignored.
      if ((e.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK) {
         if (e.getClickCount() == 2) {
            mouseDoubleClicked(node);
         }
      }
   }

   /**
    * Empty default hooks; subclasses override mouseDoubleClicked to react.
    */
   public void mouseDoubleClicked(Object node) {}
   public void mousePressed(Object node,MouseEvent e) {}
   public void mouseReleased(Object node,MouseEvent e) {}
///////////////////////////////////////

////////////////////////////서버추가/////////////////////
   public Action getAddServerAction() {
      return _addServerAction;
   }
   private class AddServerAction extends AbstractAction {

        public AddServerAction() {
            putValue(NAME, UiResources.get("MENU_SERVER_ADD"));
            int mnemonicKey = KeyEvent.VK_A;
            putValue(AbstractAction.MNEMONIC_KEY, new Integer(mnemonicKey));
        }

        public void actionPerformed(ActionEvent e) {
            // The dialog instance is shared, so every field is reset before showing it to clear
            // values left from earlier use.
            LoginDialog loginDlg = LoginDialog.getCachedInstance();
            loginDlg.setFixedMode(false);
            loginDlg.setAddress("", false);
            loginDlg.setUserName("");
            loginDlg.setPassword((com.pelvonia.asteria.security.aac.Password)null);
            loginDlg.setDomain("/");
            // This cast requires the app object to also be an AWT Component.
            loginDlg.setLocationRelativeTo((Component)_app);

            ServerTreeModel model;
            ServerNode node;
            boolean ret;
            // Each attempt builds a fresh ServerNode under the root. A failed login shows the
            // dialog again, and Cancel returns before anything is added to the model.
            do{
               loginDlg.setVisible(true);
               if (!loginDlg.isOK()) return;
               ServerInfo server = loginDlg.getServerInfo();
               model = _serverTreePane.getServerTreeModel();
               node = new ServerNode(model,(TreeNode)model.getRoot(), server);
               ret = node.login(server, loginDlg.getPassword());
            }
            while(!ret);

            // Only the node that logged in successfully reaches the model.
            model.addNode(node);
            node.openConnectionsLeaf();
        }
   }
////////////////////////////서버추가//-여기까지//////////////

///////////////////////////새로고침//////////////////////////
   protected class NewestNodeAction extends AbstractAction {

      private HomeNode _node;
      /**
       * The list is kept per action instance and cleared at the start of each server refresh.
       */
      private List<String> _openList = new ArrayList<String>();

      public NewestNodeAction(HomeNode node) {
         _node = node;
         putValue(NAME, UiResources.get("MENU_REFRESH"));
      }

      public void actionPerformed(ActionEvent e) {

         if(_node instanceof ServerNode) {

            // 서버 하위에 오픈된 커넥션 목록을 저장
            _openList.clear();
            ServerNode sn = ((ServerNode)_node);
            // Every child of a server node is cast to ConnectionNode, so any other child type
            // would throw here.
            for(int i=0; i<sn.getChildCount(); i++) {
               ConnectionNode cn = (ConnectionNode)sn.getChildAt(i);
               String paneName = new StringBuilder(sn.getFullName()).append(cn.getName()).toString();
               ConnectionPane cp = _app.getConnectionPaneByName(paneName);
               if(cp != null) _openList.add(cn.getName());
            }

            ((ServerNode)_node).disconnect();
            _app.closeHome(_node.getFullName());
            if(((ServerNode)_node).connect(_app)) {
               // Reopening is queued on the event thread so it runs after the current event
               // finishes, and only when reconnecting succeeded.
               SwingUtilities.invokeLater(
                  new Runnable() {
                     public void run() {
                        for(String name : _openList) {
                           _app.openConnection((ServerNode)_node,name);
                        }
                     }
                  }
               );
            }
         }
         else if(_node instanceof ConnectionNode) {
               // The parent of a connection node is cast to ServerNode, so that parent must be a
               // ServerNode.
               ServerNode sn = (ServerNode)_node.getParent();
               String name = ((ConnectionNode)_node).getName();
               sn.clearSelectedTable(name);
               _app.openConnection(sn,name);
         }

         // Queued after any reopen task, so the status message appears after the connections are
         // reopened.
         SwingUtilities.invokeLater(
            new Runnable() {
               public void run() {
                  _app.setStatusText(UiResources.get("STATUS_UPDATED"));
               }
            }
         );

      }
   }//NewestNodeAction
///////////////////////////////////////////////////////////
}
