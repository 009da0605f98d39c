/*
 * A table model that shows a list of LogEntry objects as five columns: revision, action, author,
 * date and message. The list is held by reference, and setList swaps it and tells the table to
 * redraw. getLogEntry gives callers the full entry behind a row.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.vc.LogEntry;

import java.text.SimpleDateFormat;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * LogEntryテーブルのモデルです。
 */
class LogEntryTableModel extends AbstractTableModel {
	/**
	 * Dates are formatted as, for example, "2020/01/02 03:04:05", using a 24-hour clock.
	 */
	private SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	/**
	 * カラム幅の配列
	 */
	public static final int[] WIDTHS = {60, 80, 80, 120, 240};

	private static final String[] COLUMN_NAMES = {
		UI.LABEL_REVISION, UI.LABEL_ACTION, UI.LABEL_AUTHOR, UI.LABEL_DATE, UI.LABEL_MESSAGE,
	};

	private List<LogEntry> _list;

	/**
	 * コンストラクタ
	 * @param list LogEntryのリスト
	 */
	public LogEntryTableModel(List<LogEntry> list) {
		_list = list;
	}

	/**
	 * LogEntryのリストを設定します。
	 * @param list LogEntryのリスト
	 */
	public void setList(List<LogEntry> list) {
		_list = list;

		// Without this event, a JTable would keep showing the old rows and row count.
		fireTableDataChanged();
	}

	/**
	 * カラムの数を返します。
	 * @return カラムの数
	 */
	public int getColumnCount() {
		return COLUMN_NAMES.length;
	}

	/**
	 * カラムのクラスを返します。
	 * @param col カラムの位置
	 * @return カラムのクラス
	 */
	public Class getColumnClass(int col) {
		switch (col) {
			case 0:
				return Long.class;
			case 1:
				// The action column returns the LogEntry itself instead of text, so a renderer can
				// draw from its flags.
				return LogEntry.class;
			case 2:
				return String.class;
			case 3:
				return String.class;
			case 4:
				return String.class;
			default:
				return super.getColumnClass(col);
		}
	}

	/**
	 * 行数を返します。
	 * @return 行数
	 */
	public int getRowCount() {
		return _list.size();
	}

	/**
	 * カラム名を返します。
	 * @param column カラムの位置
	 * @return カラム名
	 */
	public String getColumnName(int column) {
		return COLUMN_NAMES[column];
	}

	/**
	 * LogEntryを返します。
	 * @param row 行の位置
	 * @return LogEntry
	 */
	public LogEntry getLogEntry(int row) {
		return _list.get(row);
	}

	/**
	 * 指定した位置の値を返します。
	 * @param row 行の位置
	 * @param column カラムの位置
	 * @return 値
	 */
	public Object getValueAt(int row, int column) {
		LogEntry entry = _list.get(row);
		switch(column) {
			case 0:
				return entry.getRevision();
			case 1:
				return entry;
			case 2:
				return entry.getAuthor();
			case 3:
				return _dateFormat.format(entry.getDate());
			case 4:
				// Only the first line of a message is shown; for example, "Fix A\nDetails" becomes
				// "Fix A". A null message stays null.
				String msg = entry.getMessage();
				if (msg != null) {
					int n = msg.indexOf('\n');
					if (n != -1)
						msg = msg.substring(0, n);
				}
				return msg;
			default:
				// Any column outside 0 to 4 is treated as a programming error.
				throw new IllegalStateException();
		}
	}

}
