/*
 * Exports the current diff as HTML pages into a folder the user picks, then opens index.html in a
 * browser. It needs a modified diff, a usable folder and, if index.html exists, confirmation to
 * overwrite. SpecBuilder runs on a SwingWorker thread and reports progress to a ProgressDialog;
 * the result is read back on the calling thread.
 */
package com.pelvonia.asteria.flowdiff.menu;

import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.specs.SpecBuilder;
import com.pelvonia.asteria.flowbuilder2.specs.SpecOption;
import com.pelvonia.asteria.flowdiff.core.DiffFrame;
import com.pelvonia.asteria.flowdiff.diff.BinderDiff;
import com.pelvonia.gui.progress.ProgressDialog;
import com.pelvonia.gui.util.Browser;
import com.pelvonia.gui.util.SwingWorker;
import com.jidesoft.swing.FolderChooser;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;

public class OutputFileAction extends AbstractAction
{
    private DiffFrame _frame;
    
	public OutputFileAction(DiffFrame frame)
	{
		super();
		_frame = frame;
		setEnabled(false);
	}

	public void actionPerformed(ActionEvent e)
	{
		final BinderDiff diff = _frame.getWorkspace().getDiff();
		// No diff returns silently; an unmodified diff shows error 3004, as there is nothing to
		// export.
		if (diff == null) return;
		if (! diff.isModified())
		{
			MessageDialog.showError(3004);
			return;
		}
		
		// The relative "data" path resolves against the working directory.
		File defaultDir = new File("data");
		
		FolderChooser chooser = new FolderChooser(defaultDir);
		chooser.setDialogTitle(UI.LABEL_OUTPUT_FILE);
		chooser.setSelectedFile(defaultDir);
		if (chooser.showSaveDialog(_frame) != JFileChooser.APPROVE_OPTION) return;

		File dir = chooser.getSelectedFile();
		
		// mkdirs can fail, so the folder is checked again afterwards and error 2288 names the path
		// if it still is not a directory.
		if (! dir.exists()) dir.mkdirs(); 
		
		if (! dir.exists() || ! dir.isDirectory())
		{
			MessageDialog.showError(2288, dir.toString());
			return;
		}
		
		File indexPage = new File(dir, "index.html");
		if (indexPage.exists())
		{
	        // Only choice 0 goes on to overwrite the existing index page.
	        int n = MessageDialog.showConfirm(1001, "index.html", 0);
	        if (n != 0) return;
		}
		
		SpecOption option = new SpecOption(false, false, false, false);
		
		final SpecBuilder builder = new SpecBuilder(dir, option);
		
		ProgressDialog dlg = new ProgressDialog(_frame, UI.LABEL_OUTPUT_FILE);
		try
		{
			builder.addProgressListener(dlg);
	
			SwingWorker worker = new SwingWorker()
			{
				public Object construct()
				{
					return new Boolean(builder.execute(diff));
				}
			};
			worker.start();
	
			dlg.setVisible(true);
			// worker.get waits for the builder's result; the browser opens only when execute
			// returned true.
			if (((Boolean)worker.get()).booleanValue())
			{
				Browser.getInstance().run(indexPage);
			}
		}
		finally
		{
			// The dialog is disposed even if the build or the browser call throws.
			dlg.dispose();
		}
	}
}
