/*
 * Builds the tree popup menu and handles mouse input for external-variables file nodes.
 * getPopupMenu returns null for any other node type and adds a version-control submenu only under
 * version control. A left-button double-click opens the variables editor. DeleteAction asks for
 * confirmation, then locks and deletes the file through the home node's FileManager.
 */
package com.pelvonia.asteria.flowbuilder2.exvar;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.file.FileManager;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.menu.edit.EditExternalVariablesAction;
import com.pelvonia.asteria.flowbuilder2.menu.edit.TreeDnDAction;
import com.pelvonia.asteria.flowbuilder2.menu.file.FileCloseAction;
import com.pelvonia.asteria.flowbuilder2.menu.file.FileOpenAction;
import com.pelvonia.asteria.flowbuilder2.menu.file.FileRenameAction;
import com.pelvonia.asteria.flowbuilder2.menu.search.SearchExternalVariablesRefAction;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.tree.TreeMenu;
import com.pelvonia.asteria.flowbuilder2.tree.TreeUtil;
import com.pelvonia.asteria.flowbuilder2.vc.VersionControlMenu;
import com.pelvonia.swing.tree.NodeMouseListener;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.JTree;

/**
 * 외부 변수 파일의 팝업 메뉴
 *
 */
public class ExternalVariablesMenu extends TreeMenu implements NodeMouseListener {
    
    public ExternalVariablesMenu(JTree tree) {
        super(tree);
    }

    public JPopupMenu getPopupMenu(Object node, Point p) {
        if (!(node instanceof ExternalVariablesNode)) {
            return null;
        }
        
        Application.getInstance().getMenuProvider();
        
        ExternalVariablesNode vn = (ExternalVariablesNode) node;
        JPopupMenu menu = new JPopupMenu();

        menu.add(new FileOpenAction(vn));
        menu.add(new EditExternalVariablesAction(vn));
        menu.add(new FileCloseAction(vn));                        
        menu.add(new FileRenameAction(vn));        
        menu.addSeparator();
        menu.add(new SearchExternalVariablesRefAction(vn.getFilePath()));
        
        // The version-control submenu is built for the home node with this file's path.
        if (isVersionControl(node)) {
            menu.addSeparator();
            menu.add(new VersionControlMenu((HomeNode) vn.getRootContext(), vn.getFilePath()));
        }
        
        menu.addSeparator();
        menu.add(new TreeDnDAction.CopyExVarAction(vn));
        menu.add(new DeleteAction(vn));
        menu.addSeparator();
        addTreeMenu(menu);
        
        return menu;                
    }    
    
    public void mousePressed(Object o, MouseEvent e) {        
    }

    public void mouseReleased(Object o, MouseEvent e) {        
    }

    public void mouseClicked(Object o, MouseEvent e) {
        // Acts only on a double-click with button 1; the cast assumes the listener is attached to
        // external-variables nodes.
        if ((e.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK && e.getClickCount() == 2) {
            ExternalVariablesNode node = (ExternalVariablesNode) o;
            new EditExternalVariablesAction(node).actionPerformed(null);
        }
    }
    
    /**
     * Menu action that deletes one external-variables file. It is enabled only when the root
     * context is writable and the node is not open. actionPerformed checks both conditions again,
     * because they can change after the menu is built.
     */
    public static class DeleteAction extends AbstractAction {
        
        private ExternalVariablesNode _vn;
        
        public DeleteAction(ExternalVariablesNode vn) {
            _vn = vn;
            
            int n = KeyEvent.VK_D;                        
            // (char) KeyEvent.VK_D is 'D', so the label gets "(D)" appended and D is its mnemonic.
            putValue(Action.NAME, UI.POPUPMENU_DELETE + "(" + (char) n + ")");
            putValue(Action.MNEMONIC_KEY, new Integer(n));
            
            if (vn.getRootContext().isReadOnly()) {
                setEnabled(false);
            } else {
                setEnabled(!vn.isOpened());
            }            
        }
        
        public void actionPerformed(ActionEvent e) {
            if (_vn.isOpened()) {
                return;
            }
            if (_vn.getRootContext().isReadOnly()) {
                return;
            }
            // The home node is looked up through TreeUtil, and a null result aborts without
            // prompting.
            HomeNode hn = (HomeNode) TreeUtil.getRootContext(_vn);
            if (hn == null) {
                return;
            }            
            // Only a confirm result of 0 goes on to delete; any other choice returns.
            if (MessageDialog.showConfirm(1005, UI.LABEL_FILE, _vn.getFilePath(), 0) != 0) { 
                return;
            }
            try {
                FileManager fm = hn.getFileManager();
                // The FileManager locks and then deletes the file; any IOException is shown as an
                // error and the tree node is left unchanged here.
                fm.lockAndDelete(fm.getFileInfo(_vn.getFilePath()));
            } catch (IOException ex) {
                MessageDialog.showError(ex);
            }
        }
    }
}
