/*
 * Renames one file or directory node inside a home node's file tree. The constructor labels the
 * action for files or directories and sets enablement once from calcEnabled. actionPerformed
 * repeats that check, splits the node path and asks for a new name prefilled with the old one. It
 * then validates the name, refuses locked paths, renames through FileHelper and refreshes the
 * parent directory.
 */
package com.pelvonia.asteria.flowbuilder2.menu.file;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.file.DirectoryNode;
import com.pelvonia.asteria.flowbuilder2.file.FileHelper;
import com.pelvonia.asteria.flowbuilder2.file.FileManager;
import com.pelvonia.asteria.flowbuilder2.file.FileNode;
import com.pelvonia.asteria.flowbuilder2.file.FileUtil;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;

public class FileRenameAction extends AbstractAction
{
    private FileNode _node;

    public FileRenameAction(FileNode node)
    {
		int mnemonicKey = KeyEvent.VK_R;
		
		String name = (node instanceof DirectoryNode ?
			UI.POPUPMENU_RENAME_DIR : UI.POPUPMENU_RENAME_FILE);
		
		putValue(Action.NAME, name + "(" + ((char)mnemonicKey) + ")");
		putValue(Action.MNEMONIC_KEY, new Integer(mnemonicKey));
		
		_node = node;
		
		setEnabled(calcEnabled());
    }

	/**
	 * Renaming is allowed only for a node that is not open and whose root context is a HomeNode
	 * that is not read-only.
	 */
	private boolean calcEnabled()
	{
		if (_node.isOpened())
			return false;
		
		if ((_node.getRootContext() instanceof HomeNode) == false)
			return false;
		
		if (_node.getRootContext().isReadOnly())
			return false;
		
		return true;
	}
	
    public void actionPerformed(ActionEvent ev)
    {
        // Enablement was set only at construction, so the state is checked again here when the
        // action runs.
        if (!calcEnabled())
        	return;
        
        String filepath = _node.getFilePath();
        String filename = filepath;
        String dir = null;
        
        // Splits at the last slash: "a/b/c.xfp" gives dir "a/b" and filename "c.xfp"; without a
        // slash, dir stays null and the whole path is the filename.
        int idx = filepath.lastIndexOf('/');
        if (idx != -1)
        {
            dir = filepath.substring(0, idx);
            filename = filepath.substring(idx + 1);
        }
        
        String name = (String)MessageDialog.showInputDialog(
            Application.getInstance().getMainFrame(),
            (_node instanceof DirectoryNode ?
                UI.LABEL_DIRECTORY_NAME : UI.FILENAME),
            UI.POPUPMENU_RENAME, JOptionPane.QUESTION_MESSAGE, null, null, filename);
        
        // Cancel, an empty entry or an unchanged name ends the action with no file change.
        if (name == null || name.length() == 0 || name.equals(filename))
            return;
        
        if (!FileHelper.checkFileName(name))
            return;
        
        if (!checkFileName(filename, name))
            return;
        
        try
        {
            HomeNode hn = (HomeNode)_node.getRootContext();
            FileManager fm = hn.getFileManager();
            
            // the file is locked
            if (fm.lockExists(filepath))
            {
                MessageDialog.showError(2280, filepath);
                return;
            }
            
            new FileHelper(fm).rename(fm.getFileInfo(filepath), name);
            
            hn.refresh(dir);
        }
        catch (IOException ex)
        {
            MessageDialog.showError(ex);
        }
    }
    
    /**
     * Unless the old name's file type code is 11, the new name must keep the old extension, dot
     * included, and pass FileUtil.isValidFileName. Renaming "main.xfp" to "main2.txt" fails, while
     * an old name without a dot gives an empty extension that every name ends with. Both failures
     * show the same error with the node label and the new name.
     */
    private boolean checkFileName(String oldname, String newname)
    {
        if (FileManager.getFileType(oldname) == 11)
            return true;
        
        int idx = oldname.lastIndexOf('.');
        String ext = idx == -1 ? "" : oldname.substring(idx);
        
        if (!newname.endsWith(ext))
        {
            MessageDialog.showError(
                2279, _node.getLabel(), newname);
            return false;
        }
        
        if (!FileUtil.isValidFileName(newname))
        {
            MessageDialog.showError(
                2279, _node.getLabel(), newname);
            return false;
        }
        
        return true;
    }
}
