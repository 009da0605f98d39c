/*
 * Base for version-control actions that list files under a directory, let the user pick some, and
 * run one command over the picks. actionPerformed runs a FileList query of the subclass's kind and
 * narrows it to the files given at construction, if any. It then shows FileSelectDialog, builds
 * the subclass command from the dialog, adds each chosen relative path, runs the command and
 * refreshes. Finally it passes the command and result to postAction. updateProjectReadOnlyStatus
 * is a helper for subclasses that syncs open binder editors with lock state.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.binder.BinderContext;
import com.pelvonia.asteria.flowbuilder2.binder.BinderNode;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.file.FileManager;
import com.pelvonia.asteria.flowbuilder2.file.FileNode;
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

abstract class FileSelectAction extends AbstractAction {
	private HomeNode _hn;
	private String _filepath;
	/**
	 * Stays null when the action is built from a directory path; getFilteredList then returns the
	 * listing unfiltered.
	 */
	private FileInfo[] _files = null;

	protected abstract String getLabel();
	protected abstract int getListKind();
	protected abstract FileCommand getCommand(FileSelectDialog dlg);
	protected abstract void postAction(FileCommand command, CommandResult result);

	/**
	 * getLabel runs during this superclass constructor, before the subclass constructor body, so
	 * implementations must not depend on subclass instance fields.
	 */
	public FileSelectAction(HomeNode hn, String filepath) {
		putValue(Action.NAME, getLabel());
		_hn = hn;
		_filepath = filepath;
	}

	/**
	 * The listing directory is the parent of files[0]'s relative path. For example,
	 * "flows/sub/a.xfp" gives "flows/sub", and "a.xfp" with no slash gives null. files must be
	 * non-empty, and only its first element decides the directory.
	 */
	public FileSelectAction(HomeNode hn, FileInfo[] files) {
		putValue(Action.NAME, getLabel());
		_hn = hn;

		String filepath = files[0].getRelativePath();
		int idx = filepath.lastIndexOf('/');
		if (idx == -1) {
			_filepath = null;
		}
		else {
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
			// When nothing is left after filtering, error 1241 is shown with the label and no
			// selection dialog opens.
			if (selectList.size() == 0) {
				MessageDialog.showError(1241, getLabel());
				return;
			}

			FileSelectDialog dlg = new FileSelectDialog(
				Application.getInstance().getMainFrame(),
				getLabel(),
				_hn, _filepath, selectList, getListKind());
			try {
				dlg.setVisible(true);
				if (!dlg.isOK()) {
					return;
				}
			}
			finally {
				dlg.dispose();
			}

			// Command取得
			List targetList = dlg.getSelectedFiles();
			if (targetList.size() == 0) {
				return;
			}
			FileCommand command = getCommand(dlg);
			for (int i = 0; i < targetList.size(); i++) {
				command.add(((FileInfo)targetList.get(i)).getRelativePath());
			}

			// コマンド実行
			ret = fm.versionControl(command);

			// Only for list kind 2 is the revision returned by the command stored on the home
			// node, before the refresh.
			if (getListKind() == 2) {
				_hn.setRevision(ret.getRevision());
			}
			VersionControlUtil.refresh(_hn, _filepath);

			postAction(command, ret);
		}
		catch (IOException ex) {
			ex.printStackTrace();
			MessageDialog.showError(ex);
		}
	}

	/**
	 * Does nothing when the whole home node is read-only. Otherwise, each listed file that matches
	 * the target state and is open as a BinderNode gets its context's read-only flag set to the
	 * target value. Any change triggers a designer refresh at the end.
	 */
	protected void updateProjectReadOnlyStatus(List<FileInfo> list, boolean targetReadOnlyValue)
	{
		if (getHomeNode().isReadOnly()) {
			return;
		}

		boolean bChange = false;
		for (int i = 0; i < list.size(); i++) {
			FileInfo info = list.get(i);
			// With true, only files that cannot be written qualify. With false, only locked files
			// qualify, and their context becomes editable only if lockFile succeeds.
			if ((targetReadOnlyValue || info.isLocked())
				&& (!targetReadOnlyValue || !info.canWrite())) {
				// チェック
				FileNode node = getHomeNode().getFileNode(info.getRelativePath());
				if (node != null && node.isOpened() && (node instanceof BinderNode)) {
					try {
						if (targetReadOnlyValue
							|| getHomeNode().lockFile(info.getRelativePath())) {
							BinderContext context = (BinderContext)((BinderNode)node).getContext();
							context.setReadOnly(targetReadOnlyValue);
							bChange = true;
						}
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		if (bChange) {
			// Designerの場合は再チェック
			DesignerApp app = (DesignerApp)Application.getInstance();
			Context c = app.getCurrentContext();
			// The current context is cleared and set again so the application processes it afresh
			// with the new read-only flags. The cast requires the running application to be a
			// DesignerApp.
			app.setCurrentContext(null);
			app.setCurrentContext(c);
			app.getFrameContentManager().reset();
		}
	}

	private List getFilteredList(List list)
	{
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

	/**
	 * A listed file matches when its path equals one of _files, or when that entry is a directory
	 * and the path lies beneath it. The appended slash means directory "flows" matches
	 * "flows/a.xfp" but not "flowsX/a.xfp".
	 */
	private boolean isTarget(FileInfo fi)
	{
		String path = fi.getRelativePath();
		for (int i = 0; i < _files.length; i++) {
			String path2 = _files[i].getRelativePath();
			if (path.equals(path2)) {
				return true;
			}
			else if (_files[i].isDirectory()) {
				if (path.startsWith(path2 + "/")) {
					return true;
				}
			}
		}
		return false;
	}
}
