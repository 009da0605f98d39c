/*
 * Resolves a conflict on one file of a home node by reading the three conflict paths stored as
 * properties on its FileInfo and showing a modal ResolveDialog, then sending a Resolve command
 * with the chosen option when the user confirms. When the choice is 5, the merged copy in the
 * application work directory is first saved back through the FileManager. If that copy is missing,
 * an error is shown and no Resolve is sent. After resolving, the result is shown in an
 * UpdateDialog, the node is refreshed, and every file still reported as conflicted gets its own
 * new action run with the same event.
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
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * 로컬 리비전 file 과, 서버 리비전 file 간에 발생한 충돌을 해결한다.
 */
class ResolveConflictAction extends AbstractAction {
	/**
	 * bCurrent decides whether the dialog offers the current file itself as one of the choices.
	 */
	public ResolveConflictAction(HomeNode hn, String filepath, boolean bCurrent) {
		this.putValue(Action.NAME, UI.LABEL_RESOLVE_CONFLICT);
		
		_hn = hn;
		_filepath = filepath;
		_bCurrent = bCurrent;
	}

	public void actionPerformed(ActionEvent e) {
		FileManager fm = _hn.getFileManager();
		ResolveDialog dlg = null;
		try {
			FileInfo info = fm.getFileInfo(_filepath);
			// With no FileInfo for the path, the action ends silently and no dialog is shown.
			if (info == null) {
				return;
			}
			
			String oldPath = info.getProperty("conflictOldFile");
			String newPath = info.getProperty("conflictNewFile");
			String minePath = info.getProperty("conflictWorkFile");
			
			// The dialog is modal, so setVisible below blocks until the user closes it.
			dlg = new ResolveDialog(Application.getInstance().getMainFrame(), UI.LABEL_RESOLVE_CONFLICT, _hn, _filepath);
			dlg.setup(oldPath, newPath, minePath, _bCurrent);
			dlg.setVisible(true);
			
			// A choice of -1 means no radio button was selected, so nothing is resolved.
			if (dlg.isOK() && dlg.getConflictChoice() > 0) {
				boolean error = false;
				
				// 5 = 머지 툴로 병합한 결과
				if (dlg.getConflictChoice() == 5) {
					File workDir = Application.getInstance().getWorkDir();
					// The merged file is found under the bare name of _filepath in the work
					// directory, where ResolveDialog.doMerge wrote it; for example,
					// "flows/main.xml" becomes workDir/main.xml.
					File mergedFile = new File(workDir, new File(_filepath).getName());
					
					if (mergedFile.exists()) {
						fm.save(_filepath, new FileInputStream(mergedFile), (int)mergedFile.length());
					} else {
						MessageDialog.showError("No merged file found");
						error = true;
					}
				}

				if (!error) {
					Resolve resolve = new Resolve();
					resolve.setFilePath(_filepath);
					resolve.setConflictChoice(dlg.getConflictChoice());

					CommandResult result = fm.versionControl(resolve);
					UpdateDialog dlg2 = new UpdateDialog(Application.getInstance().getMainFrame(), UI.LABEL_UPDATE, result);
					dlg2.setVisible(true);
					dlg2.dispose();
					
					VersionControlUtil.refresh(_hn, _filepath);
					
					// 새롭게 또 충돌이 발생했다면...
					for (int i = 0; i < result.getList().size(); i++) {
						FileInfo fi = (FileInfo)result.getList().get(i);
						if (VersionStatus.CONFLICTED.equals(fi.getVersionStatus())) {
							ResolveConflictAction conflictAction = new ResolveConflictAction(_hn, fi.getRelativePath(), false);
							conflictAction.actionPerformed(e);
						}
					}
				}
			}
		} catch(IOException ex) {
			MessageDialog.showError(ex);
		} finally {
			// The dialog is disposed here even after the early return or an IOException.
			if (dlg != null) {
				dlg.dispose();
			}
		}
	}
	
	private HomeNode _hn;
	private String _filepath;
	private boolean _bCurrent;
}
