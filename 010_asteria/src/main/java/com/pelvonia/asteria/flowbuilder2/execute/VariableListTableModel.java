/*
 * Table model listing named groups of variables below a fixed status row. Row 0 always shows the
 * status string. Each group then takes one header row, which returns its Info so the renderer can
 * draw it, followed by one row per variable while the group is expanded.
 */
package com.pelvonia.asteria.flowbuilder2.execute;

import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

class VariableListTableModel extends AbstractTableModel {
	private static final String[] COLUMN_NAMES = { UI.VARIABLE_NAME,
			UI.FIELD_TYPE, UI.LABEL_VALUE };
	private String _status = null;
	private List _list = new ArrayList();

	public void add(String name, VariableList vl) {
		_list.add(new Info(name, vl));
		fireTableDataChanged();
	}

	/**
	 * Changes the text without firing an event, so the table shows it only on its next repaint.
	 */
	public void setStatus(String status) {
		_status = status;
	}

	public void clear() {
		_status = null;
		_list.clear();
		fireTableDataChanged();
	}

	/**
	 * Counts the status row, one header per group and the variables of expanded groups; for
	 * example, an expanded group of 3 and a collapsed group of 2 give 1+1+3+1 = 6.
	 */
	public int getRowCount() {
		int ret = 1;

		for (int i = 0; i < _list.size(); i++) {
			ret++;

			Info info = (Info) _list.get(i);

			if (info.bExpand) {
				ret += info.variables.size();
			}
		}

		return ret;
	}

	public int getColumnCount() {
		return 3;
	}

	public String getColumnName(int column) {
		return COLUMN_NAMES[column];
	}

	public Object getValueAt(int row, int column) {
		if (row == 0) {
			switch (column) {
			case 0:
				return UI.LABEL_STATUS;
			case 1:
				return "String";
			case 2:
				return _status;
			default:
				throw new IllegalStateException();
			}
		}

		// Walks the groups, subtracting each one's row span. For example, with an expanded first
		// group of 3, row 3 gives idx 2 and returns that group's second variable.
		int idx = row - 1;

		for (int i = 0; i < _list.size(); i++) {
			Info info = (Info) _list.get(i);

			if (idx == 0) {
				return info;
			}

			if (info.bExpand) {
				VariableList vl = info.variables;

				if (idx <= vl.size()) {
					if (column == 0) {
						return vl.getName(idx - 1);
					} else {
						Value v = vl.getValue(idx - 1);

						if (v == null) {
							return null;
						} else if (column == 1) {
							return v.getType().toString();
						} else {
							return v;
						}
					}
				}

				// Skips this group's header and all its variables.
				idx -= (vl.size() + 1);
			} else {
				idx--;
			}
		}

		return null;
	}

	static class Info {
		public VariableList variables;
		/**
		 * Groups start expanded.
		 */
		public boolean bExpand = true;
		public String name;

		public Info(String name, VariableList variables) {
			this.name = name;
			this.variables = variables;
		}
	}
}
