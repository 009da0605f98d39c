/*
 * Commits the ignore-list file in a single action. It looks up the file's status with a FileList
 * request and refuses when the file is missing or in NORMAL or READONLY state. It then lets the
 * user confirm through FileSelectDialog, runs Add and Commit on the selected paths, and refreshes
 * the view. Every step runs through the home node's FileManager, and any IOException ends the
 * sequence with an error dialog.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.file.FileManager;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.vc.VersionStatus;
import com.pelvonia.asteria.vc.command.Add;
import com.pelvonia.asteria.vc.command.CommandResult;
import com.pelvonia.asteria.vc.command.Commit;
import com.pelvonia.asteria.vc.command.FileList;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * バージョン管理対象外設定ファイル(.gitignore)をコミットするアクション。
 * 
 */
public class CommitIgnoreListAction extends AbstractAction {
	/** バージョン管理対象外設定ファイル名 */
	private static final String IGNORE_FILE = ".gitignore"; 
	/**ホームノード */
	private HomeNode _hn;
	
	/**
	 * コンストラクタ。
	 * @param hn	ホームノード
	 */
	public CommitIgnoreListAction(HomeNode hn) {
		_hn = hn;

		putValue(Action.NAME, UI.LABEL_COMMIT_IGNORE_LIST);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		FileManager fm = _hn.getFileManager();
		try {
			FileList list = new FileList();
			list.setKind(3);
			list.setFilePath(IGNORE_FILE);

			// Get the file info of the ignore file
			CommandResult ret = fm.versionControl(list);
			List<FileInfo> selectList = ret.getList();
			// Both this empty-result case and the no-change case below show the same error code.
			if (selectList.size() == 0) {
				MessageDialog.showError(1241, UI.LABEL_COMMIT_IGNORE_LIST);
				return;
			}

			FileInfo fi = selectList.get(0);
			if (fi.getVersionStatus() == VersionStatus.NORMAL || fi.getVersionStatus() == VersionStatus.READONLY) {
				MessageDialog.showError(1241, UI.LABEL_COMMIT_IGNORE_LIST);
				return;
			}
			
			// A null path and the fetched list are passed, so the dialog offers only the ignore
			// file; the last argument 2 matches the list kind that CommitAction uses.
			FileSelectDialog dlg = new FileSelectDialog(
				Application.getInstance().getMainFrame(), UI.LABEL_COMMIT_IGNORE_LIST, _hn, null, selectList, 2);
			try {
				dlg.setVisible(true);
				if (!dlg.isOK()) {
					return;
				}
			} finally {
				// Disposing in finally releases the window even on cancel; the selection and
				// message are still read afterwards from the dialog object.
				dlg.dispose();
			}

			List<FileInfo> targetList = dlg.getSelectedFiles();
			if (targetList.size() == 0) {
				return;
			}

			// Add command
			Add command = new Add();
			command.setForce(true);
			for (int i = 0; i < targetList.size(); i++) {
				command.add(targetList.get(i).getRelativePath());
			}
			fm.versionControl(command);

			Commit commitCommand = new Commit();
			commitCommand.setMessage(dlg.getMessage());
			for (int i = 0; i < targetList.size(); i++) {
				commitCommand.add(targetList.get(i).getRelativePath());
			}
			fm.versionControl(commitCommand);

			// Refreshes only the ignore-file entry after the commit, before the success message is
			// shown.
			VersionControlUtil.refresh(_hn, IGNORE_FILE);

			MessageDialog.showMessage(1247);
		} catch (IOException ex) {
			MessageDialog.showError(ex);
		}
	}
}
