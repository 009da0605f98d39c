/*
 * Lets the user choose the two files to compare, either both at once in a multi-select dialog or
 * one at a time, and hands them to the frame's openDiff. Both filters are added, with the XFP
 * filter shown first.
 */
package com.pelvonia.asteria.flowdiff.menu;

import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowdiff.core.DiffFrame;
import com.pelvonia.asteria.gui.util.FileChooserUtil;
import com.pelvonia.asteria.gui.util.FileFilterImpl;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class OpenDiffAction extends AbstractAction
{
    private DiffFrame _frame;
    
	public OpenDiffAction(DiffFrame frame)
	{
		super();
		_frame = frame;
	}

	public void actionPerformed(ActionEvent e)
	{
		File f1 = null;
		File f2 = null;
		
		JFileChooser chooser = FileChooserUtil.getInstance();
		FileFilter xfpFilter = FileFilterImpl.getXFPFilter();
		FileFilter xmpFilter = FileFilterImpl.getXMPFilter();
		chooser.addChoosableFileFilter(xfpFilter);
		chooser.addChoosableFileFilter(xmpFilter);
		chooser.setFileFilter(xfpFilter);
		chooser.setMultiSelectionEnabled(true);
		
		if (chooser.showOpenDialog(_frame) != JFileChooser.APPROVE_OPTION)
			return;
		
		File[] selectedFiles = chooser.getSelectedFiles();
		// More than two files is refused with error 3001 and nothing is opened.
		if (selectedFiles.length > 2)
		{
			MessageDialog.showError(3001);
			return;
		}
		
		if (selectedFiles.length == 2)
		{
			f1 = selectedFiles[0];
			f2 = selectedFiles[1];
		}
		else if (selectedFiles.length == 1)
		{
			f1 = selectedFiles[0];
			chooser.setMultiSelectionEnabled(false);
			if (chooser.showOpenDialog(_frame) != JFileChooser.APPROVE_OPTION)
				return;
			
			f2 = chooser.getSelectedFile();
		}

		// If the dialog is approved with no files, both stay null and are passed as null.
		_frame.openDiff(f1, f2);
	}	
}
