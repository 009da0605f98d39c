/*
 * Listens on a table's column model. On every margin change it records the current width of each
 * shown column, keyed by header value. When a column is added, it gives that column the recorded
 * width for its header as its preferred width. The map is only ever added to, so widths survive
 * columns being removed and built again.
 */
package com.pelvonia.asteria.tm.table;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Remembers the width the user gave each column, by column name, and gives it back when the
 * columns are built again, for example after the shown columns were changed.
 */
public class ColumnSizeListener implements TableColumnModelListener {
	private JTable _table;
	private Map<Object, Integer> _widthMap = new HashMap<Object, Integer>();
	/**
	 * True while columnAdded applies a stored width, so that a margin change this causes is not
	 * recorded as a user resize.
	 */
	private boolean _bApplying = false;

	public ColumnSizeListener(JTable table) {
		_table = table;
	}

	public void columnAdded(TableColumnModelEvent e) {
		TableColumnModel cm = _table.getColumnModel();
		int idx = e.getToIndex();
		// Skips a target index that lies outside the current column model.
		if (idx < 0 || idx >= cm.getColumnCount()) {
			return;
		}
		TableColumn column = cm.getColumn(idx);
		Integer width = _widthMap.get(column.getHeaderValue());
		if (width != null) {
			_bApplying = true;
			try {
				column.setPreferredWidth(width.intValue());
			} finally {
				_bApplying = false;
			}
		}
	}

	public void columnMarginChanged(ChangeEvent e) {
		if (_bApplying) {
			return;
		}
		TableColumnModel cm = _table.getColumnModel();
		for (int i = 0; i < cm.getColumnCount(); i++) {
			TableColumn column = cm.getColumn(i);
			_widthMap.put(column.getHeaderValue(), Integer.valueOf(column.getWidth()));
		}
	}

	public void columnRemoved(TableColumnModelEvent e) {
	}

	public void columnMoved(TableColumnModelEvent e) {
	}

	public void columnSelectionChanged(ListSelectionEvent e) {
	}
}
