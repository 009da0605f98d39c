package com.pelvonia.asteria.tm.table;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * A table of row objects whose columns come from a ConfigurableColumnInfo and whose rows are read
 * again on refresh. The rows shown depend on the tree node set as parent.
 */
public abstract class RefreshableTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;

	private List<String> _columnList = new ArrayList<String>();
	private Object _parentNode = null;

	/** The columns this model can show; may be null when there is nothing to show. */
	public abstract ConfigurableColumnInfo getColumnConfigurable();

	/** Whether refresh can read the rows now. */
	public abstract boolean refreshable();

	/** Reads the rows again. */
	public abstract void refresh();

	/** The object shown in a row; null when row is out of range. */
	public abstract Object getRowObject(int row);

	public Object getParentNode() {
		return _parentNode;
	}

	/** Sets the node whose rows are shown and reads them when the model can. */
	public void setParentNode(Object node) {
		_parentNode = node;
		if (refreshable()) {
			refresh();
		} else {
			fireTableDataChanged();
		}
	}

	/**
	 * Takes the shown columns from the column info. Returns true when the columns changed; the
	 * table has then been told its structure changed.
	 */
	protected boolean reconstruct() {
		ConfigurableColumnInfo info = getColumnConfigurable();
		List<String> list = (info == null) ? new ArrayList<String>() : info.getSelectedColumnNames();
		return setColumnList(list);
	}

	/** Returns true when the list differs from the current columns and the structure changed. */
	protected boolean setColumnList(List list) {
		if (_columnList.equals(list)) {
			return false;
		}
		_columnList = new ArrayList<String>(list);
		fireTableStructureChanged();
		return true;
	}

	public int getColumnCount() {
		return _columnList.size();
	}

	public String getColumnName(int col) {
		if (col < 0 || col >= _columnList.size()) {
			return null;
		}
		return _columnList.get(col);
	}

	public Object getValueAt(int row, int col) {
		Object rowObj = getRowObject(row);
		ConfigurableColumnInfo info = getColumnConfigurable();
		String name = getColumnName(col);
		if (rowObj == null || info == null || name == null) {
			return null;
		}
		return info.getColumn(rowObj, name);
	}
}
