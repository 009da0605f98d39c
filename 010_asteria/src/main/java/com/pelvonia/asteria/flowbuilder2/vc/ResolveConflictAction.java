/*
 * Resolves a version-control conflict on one file. It reads the three conflict file paths from the
 * file's properties and lets the user pick a choice in ResolveDialog. If a choice was made, it
 * runs a Resolve command through the FileManager, shows the result in an UpdateDialog and
 * refreshes the node.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.file.FileManager;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.vc.command.CommandResult;
import com.pelvonia.asteria.vc.command.Resolve;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;

/**
 * コンフリクトを解消するアクションです。
 */
class ResolveConflictAction extends AbstractAction {
	private HomeNode _hn;
	private String _filepath;
	/**
	 * Passed through to ResolveDialog.setup to say whether the operation targets the current
	 * context.
	 */
	private boolean _bCurrent;

	/**
	 * コンストラクタ
	 * @param hn ホームノード
	 * @param filepath ファイルのパス
	 * @param bCurrent 現在のコンテキストに対する操作ならtrue
	 */
	public ResolveConflictAction(HomeNode hn, String filepath, boolean bCurrent) {
		putValue(NAME, UI.LABEL_RESOLVE_CONFLICT);
		_hn = hn;
		_filepath = filepath;
		_bCurrent = bCurrent;
	}

	/**
	 * アクションが実行されたときに呼び出されます。
	 * @param e ActionEvent
	 */
	public void actionPerformed(ActionEvent e) {
		FileManager fm = _hn.getFileManager();
		ResolveDialog dlg = null;

		try {
			FileInfo info = fm.getFileInfo(_filepath);
			// A path the FileManager does not know ends the action quietly; the finally block
			// still runs, with dlg still null.
			if (info == null)
				return;

			// These properties give the base, incoming and working versions of the conflicted
			// file.
			String oldPath = info.getProperty("conflictOldFile");
			String newPath = info.getProperty("conflictNewFile");
			String minePath = info.getProperty("conflictWorkFile");

			dlg = new ResolveDialog(Application.getInstance().getMainFrame(), UI.LABEL_RESOLVE_CONFLICT, _hn, _filepath);
			dlg.setup(oldPath, newPath, minePath, _bCurrent);
			dlg.setVisible(true);

			// Resolve runs only if the user pressed OK and picked a choice greater than zero; any
			// other outcome changes nothing.
			if (dlg.isOK() && dlg.getConflictChoice() > 0) {
				Resolve resolve = new Resolve();
				resolve.setFilePath(_filepath);
				resolve.setConflictChoice(dlg.getConflictChoice());

				CommandResult result = fm.versionControl(resolve);

				UpdateDialog dlg2 = new UpdateDialog(Application.getInstance().getMainFrame(), UI.LABEL_UPDATE, result);
				dlg2.setVisible(true);
				dlg2.dispose();

				// The refresh comes after the result dialog closes, so the tree updates once the
				// user has seen the outcome.
				VersionControlUtil.refresh(_hn, _filepath);
			}
		}
		catch (IOException ex) {
			MessageDialog.showError(ex);
		}
		finally {
			// The finally block disposes the resolve dialog on every path, whether the action
			// returns early, succeeds or fails.
			if (dlg != null)
				dlg.dispose();
		}
	}

}
