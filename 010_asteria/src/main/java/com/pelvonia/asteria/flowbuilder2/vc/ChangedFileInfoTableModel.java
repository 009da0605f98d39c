/*
 * Read-only table model that lists ChangedFileInfo entries, one row each, with the action label,
 * path, copy source path and copy revision. setList replaces the whole list and refreshes the
 * table; until a list is set the table has no rows and getValueAt returns null.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.vc.ChangedFileInfo;

import java.util.List;

import javax.swing.table.AbstractTableModel;

class ChangedFileInfoTableModel extends AbstractTableModel{

	/**
	 * One width per column, in column order.
	 */
	public static final int[] WIDTHS = {
		60, 180, 180, 60
	};

	private static final String[] COLUMN_NAMES = new String[] {
		UI.LABEL_ACTION, UI.LABEL_PATH, UI.LABEL_COPY_PATH, UI.LABEL_REVISION
	};

	private List<ChangedFileInfo> _list;
	private int _colCount;

	public ChangedFileInfoTableModel(){
		this(4);
	}

	public ChangedFileInfoTableModel(int colCount){
		// Only the first colCount columns are shown, so a count of 3 hides the revision column.
		_colCount = colCount;
	}

	public void setList(List<ChangedFileInfo> list){
		_list = list;
		fireTableDataChanged();
	}

	public int getColumnCount() {
		return _colCount;
	}

	public Class getColumnClass(int col){
		switch(col){
		case 0:
			return String.class;
		case 1:
			return String.class;
		case 2:
			return String.class;
		case 3:
			return Long.class;
		default:
			return super.getColumnClass(col);
		}
	}

	public int getRowCount() {
		return (_list == null ? 0 : _list.size());
	}

	public String getColumnName(int column) {
		return COLUMN_NAMES[column];
	}

	public Object getValueAt(int row, int column) {
		if(_list == null){
			return null;
		}

		ChangedFileInfo path = _list.get(row);
		switch(column){
		case 0:
			return getChangeTypeStr(path.getChangeType());
		case 1:
			return path.getPath();
		case 2:
			return path.getCopyPath();
		case 3:
			// A copy revision of zero or less gives null, leaving the cell blank.
			return (path.getCopyRevision() > 0 ? Long.valueOf(path.getCopyRevision()) : null);
		default:
			throw new IllegalStateException();
		}
	}

	public ChangedFileInfo getChangedFileInfo(int row){
		return (_list == null ? null : _list.get(row));
	}

	/**
	 * Maps the change letter A, D, M or R to its label; any other letter throws
	 * IllegalStateException.
	 */
	private static String getChangeTypeStr(char c){
		switch(c){
		case 'A':
			return UI.LABEL_ADD;
		case 'D':
			return UI.LABEL_DELETE;
		case 'M':
			return UI.LABEL_MODIFIED;
		case 'R':
			return UI.LABEL_REPLACED;
		default:
			throw new IllegalStateException();
		}
	}
}


// end of ChangedFileInfoTableModel.java
