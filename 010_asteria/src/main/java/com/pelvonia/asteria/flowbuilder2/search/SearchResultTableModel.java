/*
 * Table model over a list of SearchResult rows with seven columns, plus a leading check box column
 * that holds the SearchResult itself in replace mode. Without replace mode the column index is
 * shifted up by one, so both layouts share COLUMN_NAMES and one switch. Check marks live on the
 * SearchResult objects, so selectAll and getSelectedCount read and write the shared list.
 */
package com.pelvonia.asteria.flowbuilder2.search;

import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.resource.UI;

import java.util.List;

import javax.swing.table.AbstractTableModel;

class SearchResultTableModel extends AbstractTableModel {
	
	/**
	 * Index 0 is used only in replace mode.
	 */
	private static final String[] COLUMN_NAMES = new String[] {
		UI.LABEL_REPLACE, UI.LABEL_NO, UI.LABEL_PROJECT, UI.LABEL_FLOW, UI.LABEL_OBJECT, UI.LABEL_TYPE, UI.LABEL_PROPERTY, UI.LABEL_VALUE
	};
	
	private RootContext _rc;
	private List _list;
	private boolean _bMapper;
	private boolean _bReplace;
	
	public SearchResultTableModel(RootContext rc, List list, boolean bMapper, boolean bReplace) {
		_rc = rc;
		_list = list;
		_bMapper = bMapper;
		_bReplace = bReplace;
	}

	public RootContext getRootContext() {
		return _rc;
	}
	
	public boolean isMapperMode() {
		return _bMapper;
	}

	public boolean isReplaceMode() {
		return _bReplace;
	}

	public List getList() {
		return _list;
	}
	public void setList(List list) {
		_list = list;
		fireTableDataChanged();
	}
	public int getRowCount() {
		return _list.size();
	}
	public int getColumnCount() {
		return (_bReplace)? 8 : 7;
	}

	/**
	 * Changes only replaceable rows still in status NONE; every other row keeps its mark.
	 */
	public void selectAll(boolean b) {
		for (int i = 0; i < _list.size(); i++) {
			SearchResult sr = (SearchResult)_list.get(i);
			if (sr.isReplaceable() && sr.getReplaceStatus() == ReplaceStatus.NONE) {
				sr.setSelected(b);
			}
		}
		fireTableDataChanged();
	}
	
	/**
	 * Counts every checked row, whatever its replace status.
	 */
	public int getSelectedCount() {
		int ret = 0;
		for (int i = 0; i < _list.size(); i++) {
			SearchResult sr = (SearchResult)_list.get(i);
			if (sr.isSelected()) {
				ret++;
			}
		}
		return ret;
	}
	
	public Class getColumnClass(int col) {
		if (_bReplace) {
			switch (col) {
			case 0:
				return SearchResult.class;
			case 1:
				return Integer.class;
			default:
				return String.class;
			}
		}
		else {
			return (col == 0)? Integer.class : String.class;
		}
	}
	/**
	 * Without replace mode, column 0 maps to index 1, giving LABEL_NO.
	 */
	public String getColumnName(int col) {
		if (!_bReplace) {
			col++;
		}
		return COLUMN_NAMES[col];
	}

	public SearchResult getValueAt(int row) {
		return (SearchResult)_list.get(row);
	}
	public Object getValueAt(int row, int column) {
		SearchResult ret = getValueAt(row);
		if (ret == null) {
			return null;
		}
		if (!_bReplace) {
			column++;
		}
		switch (column) {
		case 0:
			return ret;
		case 1:
			// Shows a 1-based number: row 0 shows 1.
			return Integer.valueOf(row + 1);
		case 2:
			return ret.isProject()? ret.getProjectName() : ret.getFunctionLibName();
		case 3:
			return ret.isProject()? ret.getFlowName() : ret.getFunctionName();
		case 4:
			// Shows the inner object name when the result has one, otherwise the outer one.
			return (ret.getObjectName2() == null)? ret.getObjectName1() : ret.getObjectName2();
		case 5:
			return ret.getObjectType();
		case 6:
			return SearchUtil.getDisplayPropertyName(ret);
		case 7:
			return ret.getValue();
		default:
			return null;
		}
	}
}
