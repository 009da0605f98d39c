/*
 * Commit variant of FileSelectAction: it supplies the label, icon and list kind, builds a Commit
 * from the file-selection dialog's message, lock choice and selected files, and afterwards updates
 * node and read-only state and reports the outcome. Both constructors set the same icon; they
 * differ only in how the target is given, as a path or as FileInfo entries.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.file.FileNode;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.vc.VersionStatus;
import com.pelvonia.asteria.vc.command.CommandResult;
import com.pelvonia.asteria.vc.command.Commit;
import com.pelvonia.asteria.vc.command.FileCommand;

import java.io.IOException;
import java.util.List;

import javax.swing.Action;

/**
 * コミットアクション。
 * 
 */
public class CommitAction extends FileSelectAction {
	/**
	 * コンストラクタ。
	 * @param	hn			ホームノード
	 * @param	filePath	対象のファイルパス
	 */
	public CommitAction(HomeNode hn, String filePath) {
		super(hn, filePath);
		
		putValue(Action.SMALL_ICON, IconConstants.getImageIcon("vcCommit24.png"));
	}

	/**
	 * コンストラクタ。
	 */
	public CommitAction(HomeNode hn, FileInfo[] files) {
		super(hn, files);
		
		putValue(Action.SMALL_ICON, IconConstants.getImageIcon("vcCommit24.png"));
	}

	protected String getLabel() {
		return UI.LABEL_COMMIT;
	}

	protected int getListKind() {
		return 2;
	}
	
	/**
	 * ファイル一覧ダイアログの選択対象について、コマンドを構築する。
	 * @param dlg	ファイル一覧ダイアログ
	 */
	protected FileCommand getCommand(FileSelectDialog dlg) {
		Commit command = new Commit();
		command.setMessage(dlg.getMessage());
		command.setKeepLocks(dlg.isKeepLock());

		// Recursion is switched on only when at least one selected entry is a directory marked
		// DELETED; the loop stops at the first such entry, and all other commits go non-recursive.
		boolean bRecurse = false;
		List<FileInfo> targetList = dlg.getSelectedFiles();
		for (int i = 0; i < targetList.size(); i++) {
			FileInfo info = targetList.get(i);
			if (info.isDirectory() && VersionStatus.DELETED.equals(info.getVersionStatus())) {
				bRecurse = true;
				break;
			}
		}
		command.setRecurse(bRecurse);

		return command;
	}

	/**
	 * コマンド実行後の処理。<br>
	 * (ファイルプロパティの変更、メッセージ表示など)
	 * @param command	コマンドクラス
	 * @param result	コマンド実行結果
	 */
	protected void postAction(FileCommand command, CommandResult result) {
		// With a single target path, a node still marked UNVERSIONED is promoted to NORMAL
		// locally, so the tree reflects the commit without a reload.
		if (getFilePath() != null) {
			FileNode node = getHomeNode().getFileNode(getFilePath());
			if (node != null && VersionStatus.UNVERSIONED.equals(node.getVersionStatus())) {
				node.setVersionStatus(VersionStatus.NORMAL);
			}
		}
		
		// Read-only state of the project is recomputed from the files listed in the result.
		updateProjectReadOnlyStatus(result.getList(), true);

		// An error dialog needs both a failed result and a message code; otherwise the message
		// shows the command's file count and the revision reported by the result.
		if (!result.isSucceed() && result.getMsgCode() != null) {
			MessageDialog.showError(new IOException(VersionControlUtil.getMsgText(result.getMsgCode())));
		} else {
			String revStr = result.getRevision();
			MessageDialog.showMessage(1244,
				Integer.toString(command.getFileCount()), revStr);
		}
	}
}
