/*
 * Builds a folder hierarchy on the fly from a flat FileInfo list by comparing depths and
 * relative-path prefixes, with the model object itself as the root. Nothing is cached: each child,
 * count and index query rescans the whole list, so list order decides child order. Listeners are
 * not kept and edits are ignored, so the tree is never told about changes to the list.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.repository.FileInfo;

import java.util.List;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * FileInfoの一覧をFileクラスのインスタンスをなすツリー構造として扱うためのTreeModel。
 */
class FileInfoTreeModel implements TreeModel {
	private List<FileInfo> _list;
	/**
	 * Depth of the top-level entries; stays 0 when no base path is given.
	 */
	private int _baseDepth = 0;

	public FileInfoTreeModel(String basePath, List<FileInfo> list) {
		_list = list;
		if (basePath != null) {
			int cnt = 0;
			for (int i = 0; i < basePath.length(); i++) {
				char c = basePath.charAt(i);
				if (c == '/') {
					cnt++;
				}
			}
			// One more than the number of slashes, e.g. "a/b" has one slash and gives 2.
			_baseDepth = cnt + 1;
		}
	}

	private FileInfo getParentInfo(FileInfo info) {
		String path = info.getRelativePath();
		int idx = path.lastIndexOf('/');
		if (idx == -1) { // リストに含まれない
			return null;
		}
		// The parent path is everything before the last slash, e.g. "a/b/c" looks for an entry
		// whose path is "a/b".
		path = path.substring(0, idx);
		for (int i = 0; i < _list.size(); i++) {
			FileInfo ret = _list.get(i);
			if (ret.getRelativePath().equals(path)) {
				return ret;
			}
		}
		return null;
	}

	public List<FileInfo> getList() {
		return _list;
	}

	public TreePath getPathToRoot(FileInfo info) {
		// One slot for the root plus one per level from the base down to info, e.g. depth 4 with
		// base depth 2 gives root, the depth-2 ancestor, the depth-3 parent and info.
		Object[] path = new Object[info.getDepth() - _baseDepth + 2];

		path[0] = this; // root
		path[path.length - 1] = info;

		// Fills the path from the end backwards, looking up each entry's parent in turn.
		for (int i = path.length - 2; i > 0; i--) {
			info = getParentInfo(info);
			path[i] = info;
		}
		return new TreePath(path);
	}

	public Object getChild(Object parent, int index) {
		String dirName = null;
		int depth = _baseDepth;
		if (parent != this) {
			FileInfo dir = (FileInfo)parent;
			depth = dir.getDepth() + 1;
			dirName = dir.getRelativePath() + "/";
		}
		int cnt = 0;
		for (int i = 0; i < _list.size(); i++) {
			FileInfo info = _list.get(i);
			if (info.getDepth() != depth) {
				continue;
			}
			// Top-level children only need the base depth; deeper ones must also start with the
			// parent path plus a slash, so "ab/x" is not taken as a child of "a".
			if (dirName == null || info.getRelativePath().startsWith(dirName)) {
				if (cnt == index) {
					return info;
				}
				cnt++;
			}
		}
		return null;
	}
	
	public int getChildCount(Object parent) {
		String dirName = null;
		int depth = _baseDepth;
		if (parent != this) {
			FileInfo dir = (FileInfo)parent;
			depth = dir.getDepth() + 1;
			dirName = dir.getRelativePath() + "/";
		}
		int cnt = 0;
		for (int i = 0; i < _list.size(); i++) {
			FileInfo info = _list.get(i);
			if (info.getDepth() != depth) {
				continue;
			}
			if (dirName != null && !info.getRelativePath().startsWith(dirName)) {
				continue;
			}
			cnt++;
		}
		return cnt;
	}
	public int getIndexOfChild(Object parent, Object child) {
		String dirName = null;
		int depth = _baseDepth;
		if (parent != this) {
			FileInfo dir = (FileInfo)parent;
			depth = dir.getDepth() + 1;
			dirName = dir.getRelativePath() + "/";
		}
		int cnt = 0;
		for (int i = 0; i < _list.size(); i++) {
			FileInfo info = _list.get(i);
			// The match is by identity and is tested before the depth and prefix filters.
			if (info == child) {
				return cnt;
			}
			if (info.getDepth() != depth) {
				continue;
			}
			if (dirName != null && !info.getRelativePath().startsWith(dirName)) {
				continue;
			}
			cnt++;
		}
		return -1;
	}
	public Object getRoot() {
		return this;
	}
	public boolean isLeaf(Object node) {
		if (node == this) {
			return false;
		}
		// Directories are never leaves, so they stay expandable even when empty.
		return ((FileInfo)node).isFile();
	}
	public void valueForPathChanged(TreePath path, Object newValue) {
	}
	public void addTreeModelListener(TreeModelListener l) {
	}
	public void removeTreeModelListener(TreeModelListener l) {
	}
}

/*
vi:ts=4:nowrap
*/
