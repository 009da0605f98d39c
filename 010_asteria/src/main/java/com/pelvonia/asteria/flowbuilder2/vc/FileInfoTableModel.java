/*
 * Presents a list of FileInfo as table rows with a checkbox column, the file itself, its version
 * status and, depending on the list kind, lock owner and lock-needed columns. A boolean array
 * parallel to the list holds each row's checked state. It starts all true, is changed through
 * setValueAt or selectAll, and getSelectedFiles reads it back in list order.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.vc.VersionStatus;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

class FileInfoTableModel extends AbstractTableModel {
	/**
	 * Indexed by column number; getColumnCount decides how many are shown, so kind 2 shows the
	 * first four and kind 5 all five.
	 */
	private static final String[] COLUMN_NAMES = {
		UI.LABEL_SELECT,
		UI.LABEL_NAME,
		UI.LABEL_VERSION_STATUS,
		UI.LABEL_LOCK,
		UI.LABEL_LOCK_NEEDS
	};

	private List<FileInfo> _list;
	private int _kind;
	/**
	 * Same length and order as _list, sized once at construction.
	 */
	private boolean[] _selects;

	public FileInfoTableModel(List<FileInfo> list, int kind) {
		_list = list;
		_kind = kind;
		_selects = new boolean[list.size()];
		for (int i = 0; i < _selects.length; i++) {
			_selects[i] = true;
		}
	}


	public int getColumnCount() {
		switch (_kind) {
		case 2:
			return 4;
		case 5:
			return 5;
		}
		// Every other kind shows only the select, name and status columns.
		return 3;
	}


	/**
	 * Walks the list and the flags together, e.g. flags {true, false, true} return the first and
	 * third files.
	 */
	public List<FileInfo> getSelectedFiles() {
		List<FileInfo> ret = new ArrayList<FileInfo>(_list.size());
		for (int i = 0; i < _list.size(); i++) {
			if (_selects[i]) {
				ret.add(_list.get(i));
			}
		}
		return ret;
	}

	public void selectAll(boolean b) {
		for (int i = 0; i < _selects.length; i++) {
			_selects[i] = b;
		}
		fireTableDataChanged();
	}


	public Class getColumnClass(int col) {
		switch (col) {
		case 0:
			return Boolean.class;
		case 1:
			return FileInfo.class;
		case 2:
			return String.class;
		case 3:
			return String.class;
		case 4:
			return String.class;
		}
		return super.getColumnClass(col);
	}

	public int getRowCount() {
		return _list.size();
	}

	public String getColumnName(int column) {
		// Kind 8 only relabels the third column; its cells still show the version status.
		if (_kind == 8 && column == 2) {
			return UI.LABEL_ACTION;
		}
		return COLUMN_NAMES[column];
	}

	private FileInfo getFileInfo(int row) {
		if (row >= 0 && row < _list.size()) {
			return _list.get(row);
		}
		return null;
	}

	public Object getValueAt(int row, int column) {
		if (row >= _list.size()) { // 画面リフレッシュタイミングの問題か、存在しない場合のチェック
			return null;
		}
		FileInfo info = _list.get(row);
		Object ret = null;
		switch (column) {
		case 0:
			ret = _selects[row];
			break;
		case 1:
			ret = info;
			break;
		case 2:
			{
				VersionStatus vs = info.getVersionStatus();
				// A file with no status is shown as unversioned.
				if (vs == null) {
					vs = VersionStatus.UNVERSIONED;
				}
				ret = VersionControlUtil.getStatusStr(vs);
			}
			break;
		case 3:
			ret = info.getProperty("lockOwner");
			break;
		case 4:
			ret = info.getProperty("lockNeeds");
			// Any non-null value is shown as the true label; a null value leaves the cell empty.
			if (ret != null) {
				ret = UI.BOOLEAN_TRUE;
			}
			break;
		}
		return ret;
	}

	public boolean isCellEditable(int row, int col) {
		return col == 0;
	}

	public void setValueAt(Object o, int row, int col) {
		if (col != 0) {
			return;
		}
		if (row >= _list.size()) { // 存在しない場合のチェック
			return;
		}
		// Only column 0 reaches this point, and the cast relies on the checkbox editor supplying a
		// Boolean.
		_selects[row] = ((Boolean)o).booleanValue();
	}
}

/*
vi:ts=4:nowrap
*/
