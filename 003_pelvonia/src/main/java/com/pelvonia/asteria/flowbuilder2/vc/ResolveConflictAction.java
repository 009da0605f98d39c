/*
 * Shows the conflict-resolution dialog for one file and, when the user picks a choice, sends a
 * Resolve command through the home node's FileManager. The dialog gets the three conflict file
 * paths, which are read from properties of the file's FileInfo. After the command runs, the result
 * appears in an UpdateDialog and the file is refreshed. Any file in the result that is still
 * CONFLICTED starts a new instance of this action with the same event, so resolution dialogs
 * follow one after another.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.file.FileManager;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.vc.VersionStatus;
import com.pelvonia.asteria.vc.command.CommandResult;
import com.pelvonia.asteria.vc.command.Resolve;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;

/**
 * 소스 충돌 해결을 위한 대화상자를 표시한다. 
 * 해결 후 소스 충돌상태를 정상상태로 변경한다.
 *
 */
class ResolveConflictAction extends AbstractAction
{
	private HomeNode _hn;
	private String _filepath;
	/**
	 * Passed as the last argument of the dialog's setup; nested instances created for further
	 * conflicts always pass false.
	 */
	private boolean _bCurrent;
	
	public ResolveConflictAction(HomeNode hn, String filepath, boolean bCurrent)
	{
		this.putValue(NAME, UI.LABEL_RESOLVE_CONFLICT);
		_hn = hn;
		_filepath = filepath;
		_bCurrent = bCurrent;
	}
		
	public void actionPerformed(ActionEvent e)
	{
		FileManager fm = _hn.getFileManager();
		
		ResolveDialog dlg = null;
		
		try {
			FileInfo info = fm.getFileInfo(_filepath);
			if (info == null) return;	
			
			String oldPath = info.getProperty("conflictOldFile");
			String newPath = info.getProperty("conflictNewFile");
			String minePath = info.getProperty("conflictWorkFile");
		
			dlg = new ResolveDialog(Application.getInstance().getMainFrame(), UI.LABEL_RESOLVE_CONFLICT, _hn, _filepath);
			dlg.setup(oldPath, newPath, minePath, _bCurrent);
		
			dlg.setVisible(true);
			
			// A cancelled dialog, or a choice of zero or less, ends the action without sending any
			// command.
			if (dlg.isOK() && dlg.getConflictChoice() > 0)
			{
				Resolve resolve = new Resolve();
				resolve.setFilePath(_filepath);
				resolve.setConflictChoice(dlg.getConflictChoice());
				
				CommandResult result = fm.versionControl(resolve);
				
				UpdateDialog resultDlg = new UpdateDialog(Application.getInstance().getMainFrame(), UI.LABEL_UPDATE, result);
				resultDlg.setVisible(true);
				resultDlg.dispose();
				
				VersionControlUtil.refresh(_hn, _filepath);
				
				for (int i = 0; i < result.getList().size(); i++)
				{
					FileInfo fi = (FileInfo)result.getList().get(i);
					if (VersionStatus.CONFLICTED.equals(fi.getVersionStatus()))
					{
						ResolveConflictAction action = new ResolveConflictAction(_hn, fi.getRelativePath(), false);
						// Runs inside this try block, so this dialog is disposed only after every
						// nested resolution has finished.
						action.actionPerformed(e);
					}					
				}
			}
		}
		catch(IOException ex)
		{
			MessageDialog.showError(ex);
		}
		finally
		{
			if (dlg != null)
				dlg.dispose();
		}		
	}	
}
