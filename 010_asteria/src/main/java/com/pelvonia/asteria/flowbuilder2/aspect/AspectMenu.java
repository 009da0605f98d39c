/*
 * Supplies the right-click menu and double-click behaviour for aspect nodes in the flow tree. The
 * popup offers edit, rename, reference search, optional version control, copy and delete, plus the
 * shared tree entries. Deletion loads the node's Xsf and refuses while any of its format IDs is
 * found by a reference search. After a confirmation, it deletes the file through the home node's
 * FileManager and refreshes both the aspect configure pane and the tree folder that held the file.
 */
package com.pelvonia.asteria.flowbuilder2.aspect;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.file.DirectoryNode;
import com.pelvonia.asteria.flowbuilder2.file.FileManager;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.menu.edit.EditAspectAction;
import com.pelvonia.asteria.flowbuilder2.menu.edit.TreeDnDAction;
import com.pelvonia.asteria.flowbuilder2.menu.file.FileRenameAction;
import com.pelvonia.asteria.flowbuilder2.menu.search.SearchAspectReferenceAction;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.search.SearchEngine;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeNode;
import com.pelvonia.asteria.flowbuilder2.tree.TreeMenu;
import com.pelvonia.asteria.flowbuilder2.tree.TreeUtil;
import com.pelvonia.asteria.flowbuilder2.vc.VersionControlMenu;
import com.pelvonia.asteria.flowengine2.aspect.Xsf;
import com.pelvonia.swing.tree.NodeMouseListener;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTree;

public class AspectMenu extends TreeMenu
	implements NodeMouseListener {

	public AspectMenu(JTree tree) {
		super(tree);
	} // end AspectMenu()

	public JPopupMenu getPopupMenu(Object node, Point p) {
		// Any node that is not an AspectNode gets null instead of a menu.
		if(!(node instanceof AspectNode)) return null;
		
		Application app = Application.getInstance();
		app.getMenuProvider();

		AspectNode an = (AspectNode) node;

		JPopupMenu menu = new JPopupMenu();

        menu.add(new EditAspectAction(an));
        menu.add(new FileRenameAction(an));

        menu.addSeparator();
		menu.add(new SearchAspectReferenceAction(an));

		// The version-control submenu casts the node's root context to HomeNode, so it is only
		// added when isVersionControl accepts the node.
		if(isVersionControl(node)) {
			menu.addSeparator();
			menu.add(new VersionControlMenu(
					(HomeNode) an.getRootContext(), an.getFilePath()));
		}

        menu.addSeparator();
		menu.add(new TreeDnDAction.CopyAspectAction(an));

        menu.add(new DeleteAction(an));
        menu.addSeparator();
        // Shared entries from TreeMenu go last, after a separator.
        addTreeMenu(menu);
        return menu;
	} // end getPopupMenu()

	public void mousePressed(Object obj, MouseEvent e) {
	} // end mousePressed()

	public void mouseReleased(Object obj, MouseEvent e) {
	} // end mouseReleased()

	public void mouseClicked(Object obj, MouseEvent e) {
        // Only a left-button double click opens the editor; the object is cast to AspectNode, so
        // this listener expects to receive aspect nodes only.
        if((e.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK
        		&& e.getClickCount() == 2) {
        	
        	AspectNode node = (AspectNode) obj;
            new EditAspectAction(node).actionPerformed(null);
        }
	} // end mouseClicked()

    public static final class DeleteAction extends AbstractAction {

    	private AspectNode node;

        public DeleteAction(AspectNode node) {
            int mnemonic = KeyEvent.VK_D;
            this.node = node;
            putValue(Action.NAME, UI.POPUPMENU_DELETE + "(" + (char) mnemonic + ")");
            putValue(Action.MNEMONIC_KEY, new Integer(mnemonic));

            // Disabled for read-only roots and for nodes reported as opened, so an open aspect
            // cannot be deleted from the menu.
            if(node.getRootContext().isReadOnly())
            	setEnabled(false);
            else
            	setEnabled(!node.isOpened());
        } // end DeleteAction()

        public void actionPerformed(ActionEvent e) {
        	doAction();
        } // end actionPerformed()

        public void doAction() {
        	// Checked again because the state may change between building the menu and the click,
        	// and doAction can also be called directly.
        	if(node.isOpened() || node.getRootContext().isReadOnly()) return;

            HomeNode hn = (HomeNode) TreeUtil.getRootContext(node);
            if(hn == null) return;

            ServerHomeNode shn = (ServerHomeNode) node.getRootContext();

            // refuse deletion while any of the formats is still referenced
            try{
                Xsf xsf = node.loadXsf();

            	Context ctx = Application.getInstance().getCurrentContext();
            	SearchEngine engine = new SearchEngine(ctx);

            	String[] idArray = xsf.formatIdArray();

            	// An Xsf with no format IDs skips the search; a null search result is handled like
            	// a found reference, so deletion is refused when the search gives no answer.
            	if(idArray.length > 0){
            		List result = engine.searchAspectOrientated(idArray);

	            	if(result == null || result.size() > 0){
	            		MessageDialog.showMessage(UI.ERROR_FORMAT_HAS_RELATION);
	            		return;
	            	}
            	}
            }catch (IOException ex) {
            	MessageDialog.showError(ex);
            	return;
            }

        	// Nothing is deleted unless the user answers Yes; the prompt shows the file path.
        	int result = MessageDialog.showConfirm(
			        		1005,
			        		UI.LABEL_FILE, node.getFilePath(),
			        		JOptionPane.YES_NO_OPTION);
			if(result != JOptionPane.YES_OPTION) return;

        	try {
	        	FileManager fm = hn.getFileManager();
	        	// The parent is read before deletion so the folder that held the file can be
	        	// refreshed afterwards.
	        	FlowTreeNode parentNode = node.getParent();
				// lockAndDelete reports success as a boolean; on false nothing is refreshed and no
				// message is shown.
				boolean bOk = fm.lockAndDelete(fm.getFileInfo(node.getFilePath()));
				if(bOk) {
				    AspectConfigurePane ap = AspectUtil.getConfigurePane();
				    if(ap != null) {
		                Xsf xsf = ap.getXSF();
			            // If the configure pane shows another aspect file, it is refreshed while
			            // keeping that file; if it shows the deleted file or no Xsf, a plain
			            // refresh is done.
			            if(xsf != null
			                    && !node.getFilePath().equals(xsf.getFilePath())) {
				            ap.refresh(xsf.getFilePath());
			            } else {
                            ap.refresh();
			            }
				    }

                   	// A file directly under the home node refreshes ".", and one inside a folder
                   	// refreshes that folder's path; any other parent type leaves the tree as it
                   	// is.
                   	if(parentNode instanceof HomeNode){
        	           	hn.refresh(".");
                   	}else if(parentNode instanceof DirectoryNode){
                   		String dir = ((DirectoryNode) parentNode).getFilePath();
        	           	hn.refresh(dir);
                   	}
				}
			} catch (IOException ex) {
				// An IOException from the lookup, the delete or the refreshes is shown in an error
				// dialog, and no later refresh steps run.
				MessageDialog.showError(ex);
			}
        } // end doAction()
    } // end DeleteAction

} // end class AspectMenu
