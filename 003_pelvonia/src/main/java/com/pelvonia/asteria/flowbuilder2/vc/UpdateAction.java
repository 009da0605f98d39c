/*
 * Updates the given paths to the latest version with a forced Update command run through the home
 * node's FileManager. The result's revision is stored on the home node and the result is shown in
 * an UpdateDialog. The paths are then refreshed and each conflicted file goes to
 * ResolveConflictAction. Finally checkOpenBinders offers to reload any open binder.
 * checkOpenBinders is static and UpdateToRevisionAction uses it too.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.binder.BinderNode;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.file.FileManager;
import com.pelvonia.asteria.flowbuilder2.file.FileNode;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.menu.file.FileOpenAction;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.vc.VersionStatus;
import com.pelvonia.asteria.vc.command.CommandResult;
import com.pelvonia.asteria.vc.command.Update;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

/**
 * 소스 업데이트(최신 버전으로 업데이트)를 위한 동작.
 *
 */
public class UpdateAction extends AbstractAction
{
	private HomeNode _hn;
	/**
	 * Relative paths to update; empty when the action is built with a null path.
	 */
	private String[] _files;
	
	public UpdateAction(HomeNode hn, String filepath)
	{
		this.putValue(NAME, UI.LABEL_UPDATE_HEAD);
		this.putValue(SMALL_ICON, IconConstants.getImageIcon("vcRefresh24.png"));
		
		_hn = hn;
		
		// A null path gives an empty array rather than null, so the loop in actionPerformed simply
		// adds no paths.
		if (filepath != null)
		{
			_files = new String[1];
			_files[0] = filepath;
		}
		else _files = new String[0];
	}
	
	public UpdateAction(HomeNode hn, FileInfo[] files)
	{
		// Uses a different label from the single-path constructor.
		this.putValue(NAME, UI.LABEL_UPDATE);
		this.putValue(SMALL_ICON, IconConstants.getImageIcon("vcRefresh24.png"));
		
		_hn = hn;
		
		_files = new String[files.length];
		for (int i = 0; i < _files.length; i++)
		{
			_files[i] = files[i].getRelativePath();
		}
	}
	
	public void actionPerformed(ActionEvent e)
	{
		Update command = new Update();
		command.setForce(true);
		
		for (int i = 0; i < _files.length; i++)
		{
			command.add(_files[i]);
		}
		
		FileManager fm = _hn.getFileManager();
		
		try
		{			
			CommandResult result = fm.versionControl(command);
			
			_hn.setRevision(result.getRevision());			
			
			// 업데이트 결과 표시
			UpdateDialog dlg = new UpdateDialog(Application.getInstance().getMainFrame(), UI.LABEL_UPDATE, result);
			dlg.setVisible(true);
			dlg.dispose();
			
			// Refresh 
			VersionControlUtil.refresh(_hn, _files);
			
			// Conflict 처리
			for (int i = 0; i < result.getList().size(); i++)
			{
				FileInfo fi = (FileInfo)result.getList().get(i);
				if (VersionStatus.CONFLICTED.equals(fi.getVersionStatus()))
				{
					ResolveConflictAction action = new ResolveConflictAction(_hn, fi.getRelativePath(), false);
					action.actionPerformed(e);
				}					
			}
			
			// 열려있는 바인더 체크
			checkOpenBinders(_hn, result.getList());
		}
		catch (IOException ex)
		{
			MessageDialog.showError(ex);
		}
	}
	
	/**
	 * For each listed file that maps to an open BinderNode, asks the user. The binder is closed
	 * only on a reply of 0 followed by canClose(true). Its reopening is queued with invokeLater so
	 * it runs after the current event handling. Files with no node are skipped.
	 */
	public static void checkOpenBinders(HomeNode hn, List<FileInfo> list)
	{
		for (FileInfo info : list)
		{
			FileNode node = hn.getFileNode(info.getRelativePath());
			if (node == null) continue;
			
			if (node instanceof BinderNode && node.isOpened())
			{
				final BinderNode bn = (BinderNode)node;
				
				if (MessageDialog.showConfirm(1017, bn.getLabel(), bn.getBinderName(), 0) == 0)
				{
					if (bn.canClose(true))
					{
						bn.close();						
						SwingUtilities.invokeLater(new Runnable() {
							public void run() 
							{
								new FileOpenAction(bn).doAction();
							}
						});
					}
				}
			}
		}
	}
}
