/*
 * Creates a directory in the directory currently shown by the file pane, delegating the work to
 * HomeNodeMenu.MkdirAction and then refreshing the file table.
 */
package com.pelvonia.asteria.flowbuilder2.menu.file;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.file.FileTableModel;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.file.HomeNodeMenu;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;

public class MkdirAction extends AbstractHomeNodeAction
{
    public MkdirAction()
    {
        int mnemonicKey = KeyEvent.VK_M;
        
        putValue(Action.NAME, UI.POPUPMENU_MKDIR + "(" + ((char)mnemonicKey) + ")");
        putValue(Action.MNEMONIC_KEY, new Integer(mnemonicKey));
        
        putValue(Action.SMALL_ICON, IconConstants.getImageIcon("newfolder.png"));
        putValue(Action.SHORT_DESCRIPTION, UI.TOOLTIP_MKDIR);
    }
    
	/**
	 * Adds a read-only check to the superclass rule, so no directory can be created under a
	 * read-only root.
	 */
	protected boolean isEnabled(RootContext rc)
	{
		return super.isEnabled(rc) && !rc.isReadOnly();
	}

    public void actionPerformed(ActionEvent ev)
    {
        DesignerApp app = (DesignerApp)Application.getInstance();
        FileTableModel model = app.getFilePane().getModel();
        
        HomeNode home = model.getHomeNode();
        // With no home node behind the file table there is nowhere to create a directory.
        if (home == null)
            return;
        
        HomeNodeMenu.MkdirAction action = new HomeNodeMenu.MkdirAction(home, model.getDirectory());
        action.actionPerformed(ev);
        
        // The table is refreshed whatever the inner action did, so a new directory shows up.
        model.refresh(false);
    }
}
