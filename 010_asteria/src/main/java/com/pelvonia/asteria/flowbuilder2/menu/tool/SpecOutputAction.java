/*
 * Adds a menu action, labelled with S as its mnemonic, that opens the specification output dialog
 * for the current root context. The dialog gets the main frame and the application's tree model,
 * and is disposed once setVisible returns, even if an exception is thrown.
 */
package com.pelvonia.asteria.flowbuilder2.menu.tool;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.menu.file.AbstractHomeNodeAction;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.specs.SpecOutputDialog;
import com.pelvonia.asteria.gui.img.IconConstants;

import java.awt.event.ActionEvent;

public class SpecOutputAction extends AbstractHomeNodeAction
{
	public SpecOutputAction()
	{
		// The char 'S' is 83, equal to KeyEvent.VK_S, so the same value serves as the label's
		// letter and as the mnemonic key code.
		int n = 'S';
		putValue(NAME, UI.LABEL_SPEC_OUTPUT + "(" + ((char)n) + ")");
		putValue(MNEMONIC_KEY, new Integer(n));
		putValue(SMALL_ICON, IconConstants.getImageIcon("specdoc.png"));
	}
	
	public void actionPerformed(ActionEvent e)
	{
		// A disabled action can still be invoked directly, so the check stops the dialog from
		// opening then.
		if(!isEnabled()) return;
		// The cast requires the running application to be a DesignerApp, which supplies the tree
		// model the dialog needs.
		DesignerApp app = (DesignerApp)Application.getInstance();
	
		SpecOutputDialog dlg = new SpecOutputDialog(
				app.getMainFrame(), app.getTreeModel(), getRootContext());
		try
		{
			dlg.setVisible(true);
		}
		finally 
		{
			dlg.dispose();
		}
	}
}
