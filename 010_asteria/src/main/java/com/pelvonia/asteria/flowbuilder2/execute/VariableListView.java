/*
 * Shows a read-only table whose rows live in _rows as {name, value, title flag}. The anonymous
 * model reads that list directly, and the renderer uses the flag to draw title rows in bold.
 * setStatus keeps one status title row at index 0, and addVariableList appends a title row
 * followed by that list's variables. Every mutator fires fireTableDataChanged, so the whole table
 * is redrawn after each change. clear drops the status row too, and a later setStatus inserts it
 * again at row 0.
 */
package com.pelvonia.asteria.flowbuilder2.execute;

import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;

import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Read-only table of the variables of a debugged flow: a status row, then for each variable list
 * a bold title row followed by one name/value row per variable.
 */
public class VariableListView extends JTable {

	private static final String[] COLUMN_NAMES = { UI.LABEL_NAME, UI.LABEL_VALUE };

	/** Each row is {name, value, Boolean title flag}. */
	private List<Object[]> _rows = new ArrayList<Object[]>();
	/**
	 * Held apart from the rows so getStatus does not have to search the table; clear resets it to
	 * null.
	 */
	private String _status = null;

	private AbstractTableModel _model = new AbstractTableModel() {
		public int getRowCount() {
			return _rows.size();
		}

		public int getColumnCount() {
			return COLUMN_NAMES.length;
		}

		public String getColumnName(int column) {
			return COLUMN_NAMES[column];
		}

		// Only indexes 0 and 1 are ever asked for because the column count is 2, so the title flag
		// at index 2 is never shown as a cell.
		public Object getValueAt(int row, int column) {
			return _rows.get(row)[column];
		}
	};

	public VariableListView() {
		setModel(_model);
		getTableHeader().setReorderingAllowed(false);
		setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				// Any row index outside the list gets the plain font instead of throwing.
				boolean bTitle = row < _rows.size() && Boolean.TRUE.equals(_rows.get(row)[2]);
				c.setFont(bTitle ? table.getFont().deriveFont(Font.BOLD) : table.getFont());
				return c;
			}
		});
	}

	public void clear() {
		_rows.clear();
		_status = null;
		_model.fireTableDataChanged();
	}

	public void setStatus(String status) {
		_status = status;
		// Row 0 counts as the status row only when its name equals UI.LABEL_STATUS and it is a
		// title row. Otherwise a new status row is inserted at the top, so repeated calls update
		// one row rather than adding more.
		if (!_rows.isEmpty() && UI.LABEL_STATUS.equals(_rows.get(0)[0]) && Boolean.TRUE.equals(_rows.get(0)[2])) {
			_rows.get(0)[1] = status;
		} else {
			_rows.add(0, new Object[] { UI.LABEL_STATUS, status, Boolean.TRUE });
		}
		_model.fireTableDataChanged();
	}

	public String getStatus() {
		return _status;
	}

	public void addVariableList(String title, VariableList vl) {
		// A title row has a null value, so its value cell is blank.
		_rows.add(new Object[] { title, null, Boolean.TRUE });
		for (int i = 0; i < vl.size(); i++) {
			Value v = vl.getValue(i);
			// A missing value shows an empty cell; any other value shows its strValue text.
			_rows.add(new Object[] { vl.getName(i), v == null ? null : v.strValue(), Boolean.FALSE });
		}
		_model.fireTableDataChanged();
	}
}
