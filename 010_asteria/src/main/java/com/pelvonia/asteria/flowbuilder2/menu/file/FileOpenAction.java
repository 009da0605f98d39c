/*
 * Action that opens one file node, reveals its node in the tree and by default makes the opened
 * context current. After opening a binder it checks locking. When the binder's context is
 * read-only although its root is not, it shows a hint that the file is not locked or that locking
 * failed. IO and parse errors are reported by their message.
 */
package com.pelvonia.asteria.flowbuilder2.menu.file;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.binder.BinderNode;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.file.FileNode;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.resource.UI;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class FileOpenAction extends AbstractAction {
	private FileNode _node;
	
	public FileOpenAction(FileNode node) {
        int mnemonicKey = KeyEvent.VK_O;

        putValue(Action.NAME, UI.POPUPMENU_OPEN
                + "(" + (char) mnemonicKey + ")");
        putValue(Action.MNEMONIC_KEY, new Integer(mnemonicKey));
		
        _node = node;
        
        // Enabled only while the file is closed; the flag is fixed at construction.
        setEnabled(!_node.isOpened());
	}

    public void actionPerformed(ActionEvent e) {
    	doAction();
    }
    
    /**
     * Opens and switches the current context; doAction(false) opens without switching.
     */
    public void doAction() {
    	doAction(true);
    }
	
	public void doAction(boolean bSetCurrentContext) {
		// Opening an already opened file is a no-op, and a null result from open ends the action
		// quietly.
		if (_node.isOpened())
			return;
		
		try {
        	Context c = _node.open();
        	if (c == null)
        		return;
            
            DesignerApp app = (DesignerApp)Application.getInstance();
            
            if (c.getRelatedNode() != null)
            	app.getTreePane().makeVisible(c.getRelatedNode());
			if (bSetCurrentContext)
				app.setCurrentContext(c);
			
			///////////////////////////////////////////////////////////////////
			// Lock Status Hint 출력
			///////////////////////////////////////////////////////////////////
			if (_node instanceof BinderNode) {
				Context bc = ((BinderNode)_node).getContext();
				if (bc != null && !bc.getRootContext().isReadOnly()
						&& bc.isReadOnly()) {
					RootContext rc = bc.getRootContext();
					// fileNotLocked is shown only for a version-controlled home where the file is
					// not locked; every other read-only case, such as a home without version
					// control or a locked file, gets fileLockFailed.
					if (rc instanceof HomeNode
							&& ((HomeNode)rc).isVersionControl()
							&& !_node.isLocked()) {
						app.getHintManager().showHint("fileNotLocked");
					} else {
						app.getHintManager().showHint("fileLockFailed");
					}
				}
			}
		} catch (IOException ex) {
		    MessageDialog.showError(ex.getMessage());
		} catch (ParseException ex) {
		    MessageDialog.showError(ex.getMessage());
		}
	}
}
