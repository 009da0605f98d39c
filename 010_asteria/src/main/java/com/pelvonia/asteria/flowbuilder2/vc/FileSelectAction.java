/*
 * Base for commands that act on a user-chosen subset of version-controlled files. When triggered,
 * it fetches a file list of the subclass's kind for a folder and, if files were given to the
 * constructor, narrows it to them. It then shows a checkbox dialog, builds the subclass's command
 * from the dialog options, adds the chosen paths and runs it. Finally it refreshes the folder and
 * hands the command and result to postAction. Subclasses supply the label, list kind, command and
 * follow-up step.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.file.FileManager;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.vc.command.CommandResult;
import com.pelvonia.asteria.vc.command.FileCommand;
import com.pelvonia.asteria.vc.command.FileList;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * バージョン管理先のファイルツリー上で指定したファイルの状態を表示し、
 * 対象ファイル選択し、選択ファイル操作コマンドを実行する。
 * マージ、コミット、ロック、修正版取得は選択可能ファイルを異なるため、
 * これらのコマンドに対して利用する。
 */
abstract class FileSelectAction extends AbstractAction {
	private HomeNode _hn;
	private String _filepath; // for send
	/**
	 * Null means no filtering; only the array constructor sets it.
	 */
	private FileInfo[] _files = null; // filter

	/**
	 * JDialogのタイトル＝メニュー名となるラベル文字列を与えること。
	 */
	protected abstract String getLabel();
	/**
	 * ファイル一覧リスト種別を与えること。
	 */
	protected abstract int getListKind();
	/**
	 * ファイル選択ダイアログのオプション条件を元に、vcコマンドを作成する。
	 */
	protected abstract FileCommand getCommand(FileSelectDialog dialog);
	/**
	 * コマンド実行結果に対して、実際のファイル操作を行う。
	 */
	protected abstract void postAction(FileCommand command, CommandResult result);

	public FileSelectAction(HomeNode hn, String filepath) {
		// getLabel is called during construction, so a subclass's label cannot depend on the
		// subclass's own fields.
		putValue(Action.NAME, getLabel());
		_hn = hn;
		_filepath = filepath;
	}

	public FileSelectAction(HomeNode hn, FileInfo[] files) {
		putValue(Action.NAME, getLabel());
		_hn = hn;
		// _fileはフィルタ用リストを想定。
		// _filepath はディレクトリのみを対象とする（複数選択の場合は、親フォルダとみなす）。
		String filepath = files[0].getRelativePath();
		// The folder is the parent of the first file, e.g. "flows/a.xml" gives "flows"; a
		// top-level file gives null, meaning the base folder.
		int idx = filepath.lastIndexOf('/');
		if (idx == -1) { // ベースフォルダ
			_filepath = null;
		} else {
			_filepath = filepath.substring(0, idx);
		}
		_files = files;
	}

	public HomeNode getHomeNode() {
		return _hn;
	}


	public String getFilePath() {
		return _filepath;
	}


	public void actionPerformed(ActionEvent e) {
		FileManager fm = _hn.getFileManager();
		try {
			FileList list = new FileList();
			list.setKind(getListKind());
			list.setFilePath(_filepath);
			CommandResult ret = fm.versionControl(list);
			List selectList = getFilteredList(ret.getList());

			// When filtering leaves nothing, an error is shown and no dialog opens.
			if (selectList.size() == 0) {
				MessageDialog.showError(1241, getLabel());
				return;
			}

			FileSelectDialog dlg = new FileSelectDialog(
								Application.getInstance().getMainFrame(),
								getLabel(),
								_hn, _filepath, selectList, getListKind());

			try {
				// The dialog is modal, so this call blocks until it closes; dispose runs in the
				// finally block whether or not the user confirmed.
				dlg.setVisible(true);
				if (!dlg.isOK()) {
					return;
				}
			} finally {
				dlg.dispose();
			}

			List<FileInfo> targetList = dlg.getSelectedFiles();
			if (targetList.size() == 0) {
				return;
			}

			FileCommand command = getCommand(dlg);
			for (int i = 0; i < targetList.size(); i++) {
				command.add(targetList.get(i).getRelativePath());
			}
			CommandResult result = fm.versionControl(command);
			// The refresh runs after the command whatever the result holds, and before postAction.
			VersionControlUtil.refresh(_hn, _filepath);
			postAction(command, result);
		} catch (IOException ex) {
			ex.printStackTrace();
			MessageDialog.showError(ex);
		}
	}

	/**
	 * listから_filesの対象外の物を除く。
	 */
	private List getFilteredList(List list) {
		if (_files == null) {
			return list;
		}

		ArrayList ret = new ArrayList(list.size());
		for (int i = 0; i < list.size(); i++) {
			FileInfo fi = (FileInfo)list.get(i);
			if (isTarget(fi)) {
				ret.add(fi);
			}
		}
		return ret;
	}

	private boolean isTarget(FileInfo fi) {
		String path = fi.getRelativePath();
		for (int i = 0; i < _files.length; i++) {
			String path2 = _files[i].getRelativePath(); // ホーム以下の相対パス
			if (path.equals(path2)) {
				return true;
			}
			// A directory also matches everything below it; the added slash keeps "flows" from
			// matching "flows2/a.xml".
			if (_files[i].isDirectory() && path.startsWith(path2 + "/")) {
				return true;
			}
		}
		return false;
	}
}

/*
vi:ts=4:nowrap
*/
