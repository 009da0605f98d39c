/*
 * Updates the given paths to a revision the user picks in an UpdateToRevisionDialog, which also
 * builds the Update command. Cancelling returns early, and the finally block still disposes the
 * dialog. Otherwise the flow follows UpdateAction: run the command, store the revision, show the
 * result, then refresh the paths this action was built with. The open-binder check runs for every
 * revision.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.file.FileManager;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.vc.VersionStatus;
import com.pelvonia.asteria.vc.command.CommandResult;
import com.pelvonia.asteria.vc.command.Update;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;

/**
 * 소스 업데이트(리비전 별로 업데이트)를 위한 동작.
 *
 */
public class UpdateToRevisionAction extends AbstractAction
{
	private HomeNode _hn;
	private String[] _files;
	
	/**
	 * A null path gives an empty array, as in UpdateAction.
	 */
	public UpdateToRevisionAction(HomeNode hn, String filepath)
	{
		this.putValue(NAME, UI.LABEL_UPDATE_TO_REVISION);
		this.putValue(SMALL_ICON, IconConstants.getImageIcon("vcUpdate24.png"));
		
		_hn = hn;
		if (filepath != null)
		{
			_files = new String[1];
			_files[0] = filepath;
		}
		else _files = new String[0];
	}
	
	public UpdateToRevisionAction(HomeNode hn, FileInfo[] files)
	{
		this.putValue(NAME, UI.LABEL_UPDATE_TO_REVISION);
		this.putValue(SMALL_ICON, IconConstants.getImageIcon("vcUpdate24.png"));
		
		_hn = hn;
		_files = new String[files.length];
		for (int i = 0; i < _files.length; i++)
		{
			_files[i] = files[i].getRelativePath();
		}
	}
	
	public void actionPerformed(ActionEvent e)
	{
		// Update 실행을 위한 리비전 선택 대화상자 표시
		UpdateToRevisionDialog dlg = new UpdateToRevisionDialog(Application.getInstance().getMainFrame(), UI.LABEL_UPDATE_TO_REVISION, _hn, _files);
		try
		{
			dlg.setVisible(true);
			if (!dlg.isOK()) return;
		}
		finally
		{
			dlg.dispose();
		}
		
		// Read after dispose; the command is taken from the dialog that has already been closed.
		Update command = dlg.getCommand();
		FileManager fm = _hn.getFileManager();
		
		try
		{
			CommandResult result = fm.versionControl(command);
			
			_hn.setRevision(result.getRevision());
			
			// 업데이트 결과 표시
			UpdateDialog resultDlg = new UpdateDialog(Application.getInstance().getMainFrame(), UI.LABEL_UPDATE, result);
			resultDlg.setVisible(true);
			resultDlg.dispose();
			
			// Refresh 
			VersionControlUtil.refresh(_hn, _files);
			
			// Conflict 처리 (HEAD 리비전으로 업데이트한 경우)
			if (command.getRevision() == "-1" || 
				"-1".equals(command.getRevision()))
			{
				// Reached only when the chosen revision string is "-1". For any other revision,
				// conflicted files are counted in the result dialog, but no resolution dialog
				// opens.
				for (int i = 0; i < result.getList().size(); i++)
				{
					FileInfo fi = (FileInfo)result.getList().get(i);
					if (VersionStatus.CONFLICTED.equals(fi.getVersionStatus()))
					{
						ResolveConflictAction action = new ResolveConflictAction(_hn, fi.getRelativePath(), false);
						action.actionPerformed(e);
					}					
				}
			}
			
			// 열려있는 바인더 체크
			UpdateAction.checkOpenBinders(_hn, result.getList());
			
		}
		catch (IOException ex)
		{
			MessageDialog.showError(ex);
		}
	}	
}
