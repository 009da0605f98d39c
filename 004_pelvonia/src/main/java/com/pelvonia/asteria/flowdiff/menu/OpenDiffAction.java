/*
 * Asks the user for two project files to compare and passes them to the frame's openDiff. In merge
 * mode it also asks for a file name to save the merged result under. The same chooser handles
 * every step, and its settings are changed between dialogs.
 */
package com.pelvonia.asteria.flowdiff.menu;

import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.file.FileHelper;
import com.pelvonia.asteria.flowbuilder2.file.FileUtil;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowdiff.core.DiffFrame;
import com.pelvonia.asteria.gui.util.FileChooserUtil;
import com.pelvonia.asteria.gui.util.FileFilterImpl;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class OpenDiffAction extends AbstractAction {

	private DiffFrame _frame;
	private boolean _merge;

	public OpenDiffAction(DiffFrame frame, boolean merge) {
		_frame = frame;
		_merge = merge;
	}
	
	public void actionPerformed(ActionEvent e) {
		File f1 = null;
		File f2 = null;
		File f3 = null;

		JFileChooser chooser = FileChooserUtil.getInstance();
		FileFilter xfpFilter = FileFilterImpl.getXFPFilter();
		FileFilter xmpFilter = FileFilterImpl.getXMPFilter();
		chooser.addChoosableFileFilter(xfpFilter);
		// Only comparison mode offers the second filter, while merge mode offers only the first;
		// the first filter is preselected in both modes.
		if (!_merge)
			chooser.addChoosableFileFilter(xmpFilter);
		chooser.setFileFilter(xfpFilter);
		chooser.setMultiSelectionEnabled(true);
		
		if(chooser.showOpenDialog(_frame) != JFileChooser.APPROVE_OPTION)
			return;

		File[] selectedFiles = chooser.getSelectedFiles();

		// Choosing three or more files shows error 3001 and opens nothing.
		if(selectedFiles.length > 2) {
			MessageDialog.showError(3001);
			return;
		} 
		else if (selectedFiles.length == 2) {
			f1 = selectedFiles[0];
			f2 = selectedFiles[1];
		} 
		else if (selectedFiles.length == 1) {
			// Only one file chosen: ask for the second one separately
			f1 = selectedFiles[0];
			// Multi-selection is turned off before the second dialog so that getSelectedFile
			// returns the one file chosen there.
			chooser.setMultiSelectionEnabled(false);
			if(chooser.showOpenDialog(_frame) != JFileChooser.APPROVE_OPTION)
				return;

			f2 = chooser.getSelectedFile();
		}
		
		// The output file is picked with an open dialog under a save title, starting from the name
		// mergedProject.xfp.
		if (_merge) {
			chooser.setDialogTitle(UI.LABEL_SAVE_MERGED_TO);
			chooser.setSelectedFile(new File("mergedProject.xfp"));
			chooser.setMultiSelectionEnabled(false);
			if (chooser.showOpenDialog(_frame) != JFileChooser.APPROVE_OPTION)
				return;
			
			f3 = chooser.getSelectedFile();
			
			// The name must pass both FileUtil.isValidFileName and FileHelper.checkFileName, or
			// nothing is opened.
			if(!(FileUtil.isValidFileName(f3.getName())) || !FileHelper.checkFileName(f3.getName())) {
				MessageDialog.showError("Invalid filename for merged file");
				return;
			}
			
			_frame.openDiff(f1, f2, f3);
		} 
		else {
			_frame.openDiff(f1, f2);
		}
	}

}
