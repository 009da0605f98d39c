/*
 * Holds pattern and command pairs as DiffInfo rows, shown in two string columns. Rows are parsed
 * from strings of the form pattern=command and are turned back into strings by toStringArray.
 * Every change fires a full table-data-changed event.
 */
package com.pelvonia.asteria.flowbuilder2.config.ui;

import com.pelvonia.asteria.flowbuilder2.diff.DiffInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

class CommandTableModel extends AbstractTableModel {
	private static final String[] COLUMN_NAMES = new String[] {
			UI.LABEL_PATTERN, UI.LABEL_COMMAND, };
	private List<DiffInfo> _list;

	/**
	 * Each entry is split at its first '=', and entries without one are skipped. For example,
	 * "*.txt=cmd" gives pattern "*.txt" and command "cmd", and "a=b=c" gives pattern "a" and
	 * command "b=c".
	 */
	public CommandTableModel(String[] commands) {
		_list = new ArrayList<DiffInfo>(commands.length);
		for (int i = 0; i < commands.length; i++) {
			String entry = commands[i];
			int idx = entry.indexOf('=');
			if (idx != -1) {
				String pattern = entry.substring(0, idx);
				String command = entry.substring(idx + 1);
				_list.add(new DiffInfo(pattern, command));
			}
		}
	}

	/**
	 * Returns null, not an empty array, when the table has no rows.
	 */
	public String[] toStringArray() {
		if (_list.size() == 0) {
			return null;
		} else {
			String[] ret = new String[_list.size()];
			for (int i = 0; i < _list.size(); i++) {
				ret[i] = _list.get(i).toString();
			}
			return ret;
		}
	}

	public void addInfo(DiffInfo info) {
		_list.add(info);
		// Keeps the "*" row last: after each add, the first "*" entry is removed and added again
		// at the end, so a new specific pattern lands before it.
		DiffInfo allInfo = getInfo("*");
		if (allInfo != null) {
			_list.remove(allInfo);
			_list.add(allInfo);
		}
		fireTableDataChanged();
	}

	/**
	 * Replaces the row in place, without the reordering that addInfo does.
	 */
	public void setInfo(DiffInfo info, int idx) {
		_list.set(idx, info);
		fireTableDataChanged();
	}

	public void removeInfo(DiffInfo info) {
		_list.remove(info);
		fireTableDataChanged();
	}

	public DiffInfo getInfo(int idx) {
		return _list.get(idx);
	}

	/**
	 * A linear search that returns the first row whose pattern matches, or null. A null pattern
	 * throws, because equals is called on it.
	 */
	public DiffInfo getInfo(String pattern) {
		for (int i = 0; i < _list.size(); i++) {
			DiffInfo info = _list.get(i);
			if (pattern.equals(info.getPattern())) {
				return info;
			}
		}
		return null;
	}

	public int getColumnCount() {
		return 2;
	}

	public Class getColumnClass(int col) {
		return String.class;
	}

	public int getRowCount() {
		return _list.size();
	}

	public String getColumnName(int column) {
		return COLUMN_NAMES[column];
	}

	/**
	 * Returns null for a row past the end of the list or for a column other than 0 or 1.
	 */
	public Object getValueAt(int row, int column) {
		if ((_list != null) && row < _list.size()) {
			DiffInfo info = _list.get(row);
			Object ret = null;
			switch (column) {
			case 0:
				ret = info.getPattern();
				break;
			case 1:
				ret = info.getCommand();
				break;
			}
			return ret;
		}
		return null;
	}
}
