/*
 * Creates a new external variables (.xvar) file under the selected home node or directory. It
 * proposes a unique "ExVar" file name and lets ExternalVariablesDialog edit it. The result is then
 * wrapped in an ExternalVariablesNode that is inserted into the tree, saved, closed and selected.
 */
package com.pelvonia.asteria.flowbuilder2.menu.file;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariablesDialog;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariablesNode;
import com.pelvonia.asteria.flowbuilder2.file.DirectoryNode;
import com.pelvonia.asteria.flowbuilder2.file.FileUtil;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeNode;
import com.pelvonia.asteria.flowbuilder2.tree.TreePane;
import com.pelvonia.asteria.flowbuilder2.tree.TreeUtil;
import com.pelvonia.asteria.gui.img.IconConstants;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.Action;

public class NewExternalVariablesAction extends AbstractHomeNodeAction
{
    public NewExternalVariablesAction()
    {
        int mnemonicKey = KeyEvent.VK_V;
        
        putValue(Action.NAME, UI.NEW_EXTERNAL_VARIABLES + "(" + ((char)mnemonicKey) + ")");
        putValue(Action.MNEMONIC_KEY, new Integer(mnemonicKey));
        
        putValue(Action.SMALL_ICON, IconConstants.getImageIcon("newExvar.png"));
		
		// Starts disabled; isEnabled below accepts only roots the superclass accepts that are not
		// read-only.
		setEnabled(false);
    }

	protected boolean isEnabled(RootContext rc)
	{
		return super.isEnabled(rc) && !rc.isReadOnly();
	}
	
    public void actionPerformed(ActionEvent ev)
    {
        DesignerApp app = (DesignerApp)Application.getInstance();
        TreePane tree = app.getTreePane();
        
		FlowTreeNode target = getTargetNode();
		if (target == null)
			return;

		RootContext root = TreeUtil.getRootContext(target);
		if ((root instanceof HomeNode) == false)
			return;
			
        HomeNode hn = (HomeNode)root;
        
		// A disconnected home node ends the action silently, since no connection is attempted
		// here.
		if (!hn.isConnected())
            return;
        
        // The dialog is created before the try so the finally block disposes it on every exit,
        // including cancel and IOException.
        ExternalVariablesDialog dlg = new ExternalVariablesDialog(app.getMainFrame(), UI.NEW_EXVAR_DIALOG, root);

		try
		{
			String dir = null;
			
			if (target instanceof DirectoryNode)
				dir = ((DirectoryNode)target).getFilePath();
			
			String filename = FileUtil.getUniqueFileName(hn.getFileManager(), "ExVar", ".xvar");
			// The display name is the file name without its extension, e.g. "ExVar1.xvar" gives
			// "ExVar1".
			String name = filename.substring(0, filename.lastIndexOf('.'));
			
			dlg.setup(dir, filename, name);
			dlg.setVisible(true);
			
			// Cancel, or a dialog that yields no variables, leaves the tree unchanged.
			if (!dlg.isOK())
				return;
			
			ExternalVariables ev2 = dlg.getExternalVariables();
            if (ev2 == null)
                return;
            
			ExternalVariablesNode vn = new ExternalVariablesNode(hn, ev2.getFilePath(), ev2);
            
            // The node gets its parent and is inserted before saving, then is closed right after
            // the save and selected in the tree.
            vn.setParent(target);
            hn.insertNode(target, vn);
            
			vn.save();
			vn.close();
			
			tree.setSelectedNode(vn, true);
		}
		catch (IOException ex)
		{
			MessageDialog.showError(ex);
		}
        finally
        {
            dlg.dispose();
        }
    }
}
