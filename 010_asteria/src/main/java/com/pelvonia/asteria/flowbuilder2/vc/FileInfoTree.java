/*
 * Shows a FileInfo list as a checkbox tree with a hidden root and file-type icons, and collects
 * the checked files back.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.repository.FileInfo;
import com.jidesoft.swing.CheckBoxTree;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreePath;

/**
 * FileInfoの一覧をツリー表示する。
 */
public class FileInfoTree extends CheckBoxTree {
	public FileInfoTree(String basePath, List<FileInfo> list) {
		super(new FileInfoTreeModel(basePath, list));
		setRootVisible(false);
		setCellRenderer(new FileInfoTreeRenderer());
	}

	public List<FileInfo> getSelectedFiles() {
		List<FileInfo> ret = new ArrayList<FileInfo>();
		FileInfoTreeModel model = (FileInfoTreeModel)getModel();
		for (int i = 0; i < model.getList().size(); i++) {
			FileInfo info = model.getList().get(i);
			if (!info.isDirectory()) {
				TreePath path = model.getPathToRoot(info);
				// Only non-directory entries are returned; passing isDigIn() lets a checked
				// ancestor folder count for the files beneath it when dig-in is on.
				if (getCheckBoxTreeSelectionModel().isPathSelected(path, isDigIn())) {
					ret.add(info);
				}
			}
		}
		return ret;
	}
}

/*
vi:ts=4:nowrap
*/
