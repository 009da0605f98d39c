/*
 * Shows the difference between two path/revision pairs in one of two ways. If DiffCommand has a
 * handler for the new path, both revisions are downloaded into the application work directory
 * under revision-tagged names and passed to that handler with a title. Otherwise a Diff command
 * runs through the FileManager and its result is shown in a DiffDialog. Both paths report an
 * IOException through MessageDialog.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.binder.BinderNode;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.diff.DiffCommand;
import com.pelvonia.asteria.flowbuilder2.file.FileManager;
import com.pelvonia.asteria.flowbuilder2.file.FileNode;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.vc.command.CommandResult;
import com.pelvonia.asteria.vc.command.Diff;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JDialog;

/**
 * 差分表示用アクション。
 * 
 */
class DiffAction extends AbstractAction {
	/** UTF-8の文字コード名称。 */
	private static final String UTF8 = "utf-8";
	/** ホームノード */
	private HomeNode _hn;
	/** Old側のファイルパス */
	private String _oldpath;
	/** Old側のリビジョン */
	private String _oldRevision;
	/** New側のファイルパス */
	private String _newpath;
	/** New側のリビジョン */
	private String _newRevision;
	/**
	 * _parent is set only by the second constructor; when it is null, DiffDialog is owned by the
	 * main frame.
	 */
	private JDialog _parent;
	/**
	 * The same encoding name goes to both the Diff command and DiffDialog, so both sides use the
	 * same charset.
	 */
	private String _encoding = UTF8;

	/**
	 * コンストラクタ。
	 */
	public DiffAction(HomeNode hn, String oldpath, String oldRevision, String newpath, String newRevision, String title) {
		putValue(Action.NAME, title);
		_hn = hn;
		_oldpath = oldpath;
		_oldRevision = oldRevision;
		_newpath = newpath;
		_newRevision = newRevision;
	}

	/**
	 * コンストラクタ。
	 */
	public DiffAction(HomeNode hn, String oldpath, String oldRevision, String newpath, String newRevision, JDialog parent) {
		this(hn, oldpath, oldRevision, newpath, newRevision, UI.LABEL_DIFF);
		_parent = parent;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The handler is looked up by the new-side path alone, so the old path does not influence
		// which mode is used.
		DiffCommand diff = DiffCommand.getDiffCommand(_newpath);
		if (diff != null) {
			doLocalDiff(diff);
		} else {
			doUnifiedDiff();
		}
	}

	private void doLocalDiff(DiffCommand diff) {
		FileManager fm = _hn.getFileManager();
		try {
			File workDir = Application.getInstance().getWorkDir();
			String oldName = getFileName(_oldpath, _oldRevision);
			String newName = getFileName(_newpath, _newRevision);
			File oldFile = new File(workDir, oldName);
			File newFile = new File(workDir, newName);
			// Both downloads go to fixed names in the shared work directory, so a later diff with
			// the same name and revision overwrites these files.
			fm.downloadToFile(_oldpath, _oldRevision, oldFile);
			fm.downloadToFile(_newpath, _newRevision, newFile);
			// The temporary files remain until the JVM exits, not just until the diff closes.
			oldFile.deleteOnExit();
			newFile.deleteOnExit();

			diff.execute(oldFile, newFile, getDiffTitle());
		} catch (IOException ex) {
			MessageDialog.showError(ex);
		}
	}

	/**
	 * 差分ビュワーに渡すタイトルを生成する。
	 * @return 差分ビュワーに渡すタイトル
	 */
	private String getDiffTitle() {
		FileNode fn1 = _hn.getFileNode(_oldpath);
		FileNode fn2 = _hn.getFileNode(_newpath);
		// A title is produced only when both paths resolve to BinderNode; in any other case the
		// handler receives null.
		if (fn1 instanceof BinderNode && fn2 instanceof BinderNode) {
			StringBuilder buf = new StringBuilder();
			buf.append(((BinderNode)fn1).getBinderName()).append("(").append(fn1.getFilePath())
				.append(")[").append(VersionControlUtil.getRevisionStr(_oldRevision)).append("] - ");
			buf.append(((BinderNode)fn2).getBinderName()).append("(").append(fn2.getFilePath())
				.append(")[").append(VersionControlUtil.getRevisionStr(_newRevision)).append("]");
			return buf.toString();
		}
		return null;
	}

	/**
	 * 差分表示用のファイル名を生成する。
	 * @param path
	 * @param revision
	 * @return
	 */
	private static String getFileName(String path, String revision) {
		// Example: "flows/a/main.xml" becomes "main", then the last dot splits off ".xml", giving
		// "main-" + revision text + ".xml"; "data.tar.gz" keeps "data.tar" and ".gz", and a name
		// without a dot gets no extension.
		int idx = path.lastIndexOf('/');
		if (idx != -1) {
			path = path.substring(idx + 1);
		}

		String ext = "";
		idx = path.lastIndexOf('.');
		if (idx != -1) {
			ext = path.substring(idx);
			path = path.substring(0, idx);
		}

		return path + "-" + VersionControlUtil.getRevisionStr(revision, false) + ext;
	}

	/**
	 * 統一差分(Unified Diff)を表示する。
	 */
	private void doUnifiedDiff() {
		FileManager fm = _hn.getFileManager();
		// このリビジョン指定の組み合わせでは、Old側を作業リビジョンに置き換える
		if ((_oldRevision == "-2" || "-2".equals(_oldRevision))
			&& (_newRevision == "-5" || "-5".equals(_newRevision))) {
			try {
				FileInfo info = fm.getFileInfo(_oldpath);
				String strRevision = info.getProperty("workingRevision");
				if (strRevision != null) {
					// The replacement is stored in the field, so later runs of this action start
					// from the working revision rather than "-2"; if the lookup fails or the
					// property is absent, "-2" stays.
					_oldRevision = strRevision;
				}
			} catch (IOException | NumberFormatException e) {}
		}

		Diff command = new Diff();
		command.setGeneratorEncoding(_encoding);
		command.setOldPath(_oldpath);
		command.setNewPath(_newpath);
		command.setOldRevision(_oldRevision);
		command.setNewRevision(_newRevision);
		
		try {
			CommandResult result = fm.versionControl(command);
			DiffDialog dlg = null;
			
			// The owner choice only decides which window the modal DiffDialog belongs to; the
			// content is the same either way.
			if(_parent == null){
				dlg = new DiffDialog(Application.getInstance().getMainFrame(), UI.LABEL_DIFF, result, _encoding);
			}else{
				dlg = new DiffDialog(_parent, UI.LABEL_DIFF, result, _encoding);
			}
			
			dlg.setVisible(true);
		} catch (IOException ex) {
			MessageDialog.showError(ex);
		}
	}
}
