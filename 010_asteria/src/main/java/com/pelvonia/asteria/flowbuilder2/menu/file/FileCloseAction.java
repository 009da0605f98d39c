/*
 * Action that closes one file node; it refuses when the file is not open or is an external
 * variables node still referenced by open files. Before closing a binder under a home node, it
 * finds which direct child of the binder the active editor frame shows. It records that child's
 * name in the home's properties under the file path, and on the binder itself. post runs the same
 * close later on the Swing event thread.
 */
package com.pelvonia.asteria.flowbuilder2.menu.file;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.binder.BinderContext;
import com.pelvonia.asteria.flowbuilder2.binder.BinderNode;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariablesNode;
import com.pelvonia.asteria.flowbuilder2.file.FileNode;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.frame.FrameContent;
import com.pelvonia.asteria.flowbuilder2.resource.UI;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.SwingUtilities;

/**
 * FileNode 를 Close 하기 위한 Action 클래스이다. 
 */
public class FileCloseAction extends AbstractAction {
	private FileNode _node;
	
	public FileCloseAction(FileNode node) {
        int mnemonicKey = KeyEvent.VK_C;

        putValue(Action.NAME, UI.POPUPMENU_CLOSE
                + "(" + (char) mnemonicKey + ")");
        putValue(Action.MNEMONIC_KEY, new Integer(mnemonicKey));
		
        _node = node;
        
        // The enabled flag is fixed at construction; doAction re-checks the rules at call time.
        setEnabled(calcEnabled());
	}
	
	public static boolean calcEnabled(FileNode node) {
		if (node == null)
			return false;
		
		if (!node.isOpened())
			return false;
        
        // External Variables 의 경우 열린 파일들에 대해서 참조하고 있는 경우는
		// 파일을 닫을 수 없다.
        if (node instanceof ExternalVariablesNode) {
        	if (((ExternalVariablesNode)node).isReferenced())
        		return false;
        }
        
		return true;
	}
	
	private boolean calcEnabled() {
		return calcEnabled(_node);
	}

    public void actionPerformed(ActionEvent e) {
    	doAction();
    }

    /**
     * Returns false when the rules fail or canClose(true) declines, and true once the file has
     * been closed.
     */
    public boolean doAction() {
        if (!calcEnabled())
        	return false;
        
        if (!_node.canClose(true))
        	return false;
        
        String activeChild = null;
        RootContext rc = _node.getRootContext();
        
        if (rc instanceof HomeNode && _node instanceof BinderNode) {
        	DesignerApp app = (DesignerApp)Application.getInstance();
        	FrameContent fc = app.getFrameContentManager().getActiveContent();
        	Context c = fc == null ? null : fc.getBaseHolder().getContext();
        	Context target = null;
        	// Walks up from the active frame's context to the ancestor whose parent is this
        	// binder's context; for a chain X, Y, binder context, it stops at Y. If the active
        	// frame shows another file, nothing matches and nothing is recorded.
        	for (; c != null; c = c.getParentContext()) {
        		if (c.getParentContext() instanceof BinderContext
        				&& c.getParentContext().getRelatedNode() == _node) {
        			target = c;
        			break;
        		}
        	}
            if (target != null) {
        		activeChild = c.toString();
            }
        }
        
        // The current context moves to the root first, so after the close it no longer lies inside
        // the closed file.
        Application.getInstance().setCurrentContext(rc);
        _node.close();
        
        // Only reached for a binder under a home node, so both casts below hold.
        if (activeChild != null) {
        	((HomeNode)rc).getProperties().put(_node.getFilePath(), activeChild);
        	((BinderNode)_node).setLastActiveChildName(activeChild);
        }
        
        return true;
	}

    public void post() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
		    	doAction();
			}
		});
    }
}
