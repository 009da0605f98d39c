/*
 * Creates an empty file, named by the user, in the directory currently shown by the file pane's
 * table and then refreshes that table.
 */
package com.pelvonia.asteria.flowbuilder2.menu.file;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.file.FileHelper;
import com.pelvonia.asteria.flowbuilder2.file.FileManager;
import com.pelvonia.asteria.flowbuilder2.file.FileTableModel;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.swing.Action;
import javax.swing.JOptionPane;

public class NewFileAction extends AbstractHomeNodeAction
{
    public NewFileAction()
    {
        int mnemonicKey = KeyEvent.VK_N;
        
        putValue(Action.NAME, UI.POPUPMENU_NEWFILE + "(" + ((char)mnemonicKey) + ")");
        putValue(Action.MNEMONIC_KEY, new Integer(mnemonicKey));

        putValue(Action.SMALL_ICON, IconConstants.getImageIcon("newFile.png"));
        putValue(Action.SHORT_DESCRIPTION, UI.TOOLTIP_NEWFILE);
    }

	/**
	 * Adds the read-only check to the superclass rule.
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
        if (home == null)
            return;
        
        String name = JOptionPane.showInputDialog(
			app.getMainFrame(), UI.FILENAME, UI.POPUPMENU_NEWFILE, JOptionPane.QUESTION_MESSAGE);
        
        // Cancel gives null and an empty entry is rejected; both end the action quietly.
        if (name == null || name.length() == 0)
            return;
        
        if (!FileHelper.checkFileName(name))
            return;
        
        String dir = model.getDirectory();
        // A null or "." directory means the top level. Dir "flows" with name "a.txt" gives
        // "flows/a.txt", while dir "." gives just "a.txt".
        String filepath = (dir == null || dir.equals(".") ? name : dir + "/" + name);
        
        FileManager manager = home.getFileManager();
        
        try
        {
            // the file already exists
            if (manager.exists(filepath))
            {
                // An existing path is reported by name and not overwritten; this return also skips
                // the table refresh.
                MessageDialog.showError(2084, name);
                return;
            }

            // create an empty file
            manager.save(filepath, new ByteArrayInputStream(new byte[0]), 0);
        }
        catch (IOException ex)
        {
            MessageDialog.showError(ex);
        }
        
        // Runs after both a successful save and an IOException, so the table shows whatever state
        // the save left.
        model.refresh(false);
    }
}
