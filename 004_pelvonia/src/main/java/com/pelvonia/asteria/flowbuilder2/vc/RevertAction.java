/*
 * Revert action built on FileSelectAction. It supplies a label, a list kind and a fresh Revert
 * command. After the command runs, it refreshes the home node and reports with message 1243 how
 * many files the command covered. Both constructors set the same revert icon, one for a single
 * path and one for an array of FileInfo.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.vc.command.CommandResult;
import com.pelvonia.asteria.vc.command.FileCommand;
import com.pelvonia.asteria.vc.command.Revert;

import java.io.IOException;

/**
 * VC Revert 액션
 */
public class RevertAction extends FileSelectAction {	
	/**
	 * 생성자
	 * @param hn
	 * @param filepath
	 */
	public RevertAction(HomeNode hn, String filepath) {
		super(hn, filepath);
		
		this.putValue(SMALL_ICON, IconConstants.getImageIcon("vcRevert24.png"));
	}
	
	/**
	 * 생성자
	 * @param hn
	 * @param files
	 */
	public RevertAction(HomeNode hn, FileInfo[] files) {
		super(hn, files);
		
		this.putValue(SMALL_ICON, IconConstants.getImageIcon("vcRevert24.png"));
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelvonia.asteria.flowbuilder2.vc.FileSelectAction#getLabel()
	 */
	protected String getLabel() {
		return UI.LABEL_REVERT;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelvonia.asteria.flowbuilder2.vc.FileSelectAction#getListKind()
	 */
	protected int getListKind() {
		return 4;
	}
	
	/* (non-Javadoc)
	 * @see com.pelvonia.asteria.flowbuilder2.vc.FileSelectAction#getCommand(com.pelvonia.asteria.flowbuilder2.vc.FileSelectDialog)
	 */
	protected FileCommand getCommand(FileSelectDialog dlg) {
		// A new Revert is made each time, and nothing from the dialog is read into it.
		return new Revert();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelvonia.asteria.flowbuilder2.vc.FileSelectAction#postAction(com.pelvonia.asteria.vc.command.FileCommand, com.pelvonia.asteria.vc.command.CommandResult)
	 */
	protected void postAction(FileCommand command, CommandResult result) {
		// An IOException from the refresh is swallowed, so the count message below is still shown;
		// the count comes from command.getFileCount().
		try {
			getHomeNode().refresh();
		} catch(IOException ex) {
		}
		
		// 메시지 보여주기
		MessageDialog.showMessage(1243, Integer.toString(command.getFileCount()));
	}
}
