/*
 * Swing action that runs a forced version-control update on one path or a list of files, then
 * takes the user through the outcome. actionPerformed sends the Update through the home node's
 * file manager and shows the result in UpdateDialog. It then refreshes the affected files, starts
 * a resolve step for each conflicted entry and finally offers to reopen open binders.
 * checkOpenBinders is public and static, taking the node and result list as arguments.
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
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

public class UpdateAction extends AbstractAction {
	private HomeNode _hn;
	private String[] _files;
	
	/**
	 * The single-path form uses the head-update label. A null path gives an empty list, so the
	 * command is sent with no files added.
	 */
	public UpdateAction(HomeNode hn, String filepath) {
		putValue(AbstractAction.NAME, UI.LABEL_UPDATE_HEAD);
		putValue(AbstractAction.SMALL_ICON, IconConstants.getImageIcon("vcRefresh24.png"));

		_hn = hn;
		if (filepath != null) {
			_files = new String[1];
			_files[0] = filepath;
		} else {
			_files = new String[0];
		}
	}

	public UpdateAction(HomeNode hn, FileInfo[] files) {
		putValue(AbstractAction.NAME, UI.LABEL_UPDATE);
		putValue(AbstractAction.SMALL_ICON, IconConstants.getImageIcon("vcRefresh24.png"));

		_hn = hn;
		_files = new String[files.length];
		for (int i = 0; i < _files.length; i++) {
			_files[i] = files[i].getRelativePath();
		}
	}
	
	public void actionPerformed(ActionEvent e) {
		Update command = new Update();
		command.setForce(true);
		for (int i = 0; i < _files.length; i++) {
			command.add(_files[i]);
		}

		FileManager fm = _hn.getFileManager();
		try {
			CommandResult result = fm.versionControl(command);

			// UpdateDialog is modal, so this waits until the user closes it before the refresh and
			// the conflict steps run.
			UpdateDialog dlg = new UpdateDialog(Application.getInstance().getMainFrame(), UI.LABEL_UPDATE, result);
			dlg.setVisible(true);
			dlg.dispose();
			
			VersionControlUtil.refresh(_hn, _files);

			// let the user resolve each conflicted file
			Iterator<FileInfo> it = ((List<FileInfo>)result.getList()).iterator();
			while (it.hasNext()) {
				FileInfo fi = it.next();
				
				if (fi.getVersionStatus() == VersionStatus.CONFLICTED) {
					// Conflicts are handled in list order, one after another, each reusing the
					// triggering event.
					ResolveConflictAction action = new ResolveConflictAction(_hn, fi.getRelativePath(), false);
					action.actionPerformed(e);
				}
			}
			
			checkOpenBinders(_hn, (List<FileInfo>)result.getList());
		} catch (IOException ex) {
			MessageDialog.showError(ex);
		}
	}
	
	/**
	 * For each listed path that maps to an opened BinderNode, asks with message 1017. When the
	 * answer is 0 and the binder agrees to close, it is closed and a FileOpenAction for it is
	 * queued with invokeLater, so the reopen runs after the current event handling ends. Unknown
	 * paths, other node types and closed binders are skipped.
	 */
	public static void checkOpenBinders(HomeNode hn, List<FileInfo> list) {
		Iterator<FileInfo> it = list.iterator();
		while (it.hasNext()) {
			FileInfo fi = it.next();
			
			FileNode node = hn.getFileNode(fi.getRelativePath());
			if (node == null || !(node instanceof BinderNode) || !node.isOpened()) {
				continue;
			}
			
			final BinderNode bn = (BinderNode)node;
			int choice = MessageDialog.showConfirm(1017, bn.getLabel(), bn.getBinderName(), 0);
			if (choice == 0 && bn.canClose(true)) {
				bn.close();
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						new FileOpenAction(bn).doAction();
					}
				});
			}
		}
	}

}
