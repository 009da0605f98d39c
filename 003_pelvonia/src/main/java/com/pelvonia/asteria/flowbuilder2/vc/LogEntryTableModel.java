/*
 * Table model that shows one revision-log entry per row in five columns: revision, action, author,
 * formatted date and the first line of the message. Column 1 returns the whole LogEntry and
 * declares LogEntry.class, so JTable chooses a renderer registered for that class. WIDTHS is
 * public and its length sets the column count, so it must stay in step with COLUMN_NAMES and both
 * switches.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.vc.LogEntry;

import java.text.SimpleDateFormat;
import java.util.List;

import javax.swing.table.AbstractTableModel;

class LogEntryTableModel extends AbstractTableModel
{
	/**
	 * Dates are shown with a four-digit year, slashes between date parts and a 24-hour clock.
	 */
	private SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	public static final int[]	WIDTHS =	{ 60, 80, 80, 120, 240 };
	private static final String[] COLUMN_NAMES =
		{ UI.LABEL_REVISION, UI.LABEL_ACTION, UI.LABEL_AUTHOR, UI.LABEL_DATE, UI.LABEL_MESSAGE };
										
	private List<LogEntry> _list;
	
	/**
	 * The list is kept by reference; setList swaps it and fires a full data change so the table
	 * reloads every row.
	 */
	public LogEntryTableModel(List<LogEntry> list) {
		_list = list;
	}
	
	public void setList(List<LogEntry> list) {
		_list = list;
		fireTableDataChanged();
	}
	
	public int getColumnCount() {
		return WIDTHS.length;
	}
	
	public Class getColumnClass(int col) {
		switch (col) {
		case 0:
		case 2:
		case 3:
		case 4:
			return String.class;
		case 1:
			return LogEntry.class;
		}
		return super.getColumnClass(col);
	}

	public int getRowCount() {
		return _list.size();
	}
	
	public String getColumnName(int column) {
		return COLUMN_NAMES[column];
	}
	
	public LogEntry getLogEntry(int row) {
		return _list.get(row);
	}
	
	public Object getValueAt(int row, int column) {
		LogEntry entry = _list.get(row);
		switch (column) {
		case 0:
			return entry.getRevision();
		case 1:
			return entry;
		case 2:
			return entry.getAuthor();
		case 3:
			return _dateFormat.format(entry.getDate());
		// For example, "Fix A\nmore" shows "Fix A", and a null message stays null.
		case 4:
			// first line of the message only
			String msg = entry.getMessage();
			if (msg != null) {
				int n = msg.indexOf('\n');
				if (n != -1) {
					msg = msg.substring(0, n);
				}
			}
			return msg;
		}
		// Any column outside 0 to 4 ends here with an IllegalStateException.
		throw new IllegalStateException();
	}
}
