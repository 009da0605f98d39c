/*
 * Presents a list of String arrays as a read-only table, one array per row. A non-empty list gives
 * up its first element as the column headers. With an empty list, the headers come from tokenizing
 * the SELECT text and picking one name per item.
 */
package com.pelvonia.asteria.sqlbuilder.ui;

import com.pelvonia.asteria.util.rdb.ColumnNamePicker;
import com.pelvonia.asteria.util.rdb.SelectTokenizer;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * SELECT test
 */
class SelectTestModel extends AbstractTableModel {
	private List _list;
	private String [] _columnNames;
	public SelectTestModel(String sql, List list) {
		_list = list;
		// Removing the header changes the caller's list, so model row 0 is the list's second
		// original element.
		if (_list.size() > 0) {
			_columnNames = (String [])_list.remove(0);
		} else {
			SelectTokenizer st = new SelectTokenizer(sql);
			ColumnNamePicker cp = new ColumnNamePicker(true);
			List names = new ArrayList();
			while (st.hasNext()) {
				names.add(cp.getName(st.next()));
			}
			_columnNames = new String [names.size()];
			names.toArray(_columnNames);
		}
	}
	public int getRowCount() {
		return _list.size();
	}
	public int getColumnCount() {
		return _columnNames.length;
	}
	public String getColumnName(int col) {
		return _columnNames[col];
	}
	/**
	 * Every row array must have at least as many entries as there are headers.
	 */
	public Object getValueAt(int row, int col) {
		String [] data = (String [])_list.get(row);
		return data[col];
	}
}
