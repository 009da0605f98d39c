/*
 * Unlock variant of FileSelectAction that supplies its hooks: the dialog title, the list kind, the
 * command to run and what to do with the result. After the unlock runs, the result goes to a
 * LockDialog. The read-only status of the listed files in the project is then updated.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.vc.command.CommandResult;
import com.pelvonia.asteria.vc.command.FileCommand;
import com.pelvonia.asteria.vc.command.Unlock;

/**
 * 소스 잠금 해제를 위한 동작.
 *
 */
class UnlockAction extends FileSelectAction
{
	public UnlockAction(HomeNode hn, String filepath)
	{
		super(hn, filepath);
		this.putValue(SMALL_ICON, IconConstants.getImageIcon("vcUnlock24.png"));
	}
	
	public UnlockAction(HomeNode hn, FileInfo[] files)
	{
		super(hn, files);
		this.putValue(SMALL_ICON, IconConstants.getImageIcon("vcUnlock24.png"));
	}
	
	/** 대화상자 타이틀 */
	protected String getLabel()
	{
		return UI.LABEL_RELEASE_LOCK;
	}
	
	/** 리스트 종류 */
	protected int getListKind()
	{
		return 6;
	}
	
	/** Unlock 커맨드 */
	protected FileCommand getCommand(FileSelectDialog dlg)
	{
		// The selection dialog is not consulted; a bare Unlock is returned.
		Unlock command = new Unlock();
		return command;
	}
	
	/** 락 해제 대화상자 표시 */
	protected void postAction(FileCommand command, CommandResult result)
	{
		LockDialog dlg = new LockDialog(Application.getInstance().getMainFrame(), getLabel(), result);
		dlg.setVisible(true);
		dlg.dispose();
		
		// Runs after the lock dialog closes and passes true for the files in the result.
		updateProjectReadOnlyStatus(result.getList(), true);
	}
}
