/*
 * Table model that holds platform applications in a list and shows two columns, name and type,
 * with headers taken from the context's strings. Rows come from the context's Sender through
 * loadData, which either replaces or appends them. Every mutator fires tableDataChanged, so the
 * table redraws in full.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.sns.plugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

@SuppressWarnings("serial")
public class ApplicationTableModel extends AbstractTableModel {

	/**
	 * リストデータ
	 */
	private List<Application> _data = new ArrayList<Application>();

	/**
	 * コンテキスト
	 */
	private Context _context;

	private static final String TYPE_FCM = "FCM";
	private static final String TYPE_GCM = "GCM";

	public ApplicationTableModel(Context context) {
		_context = context;
	}

	/**
	 * 行数を取得する
	 */
	public int getRowCount() {
		return _data.size();
	}

	/**
	 * 列数を取得する
	 */
	public int getColumnCount() {
		return 2;
	}

	/**
	 * 表示値を取得する
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {
		// Only columns 0 and 1 exist, and any other index throws IllegalStateException.
		switch (columnIndex) {
		case 0:
			return _data.get(rowIndex).getName();
		// A row whose type is GCM is shown as FCM, and any other type string is shown unchanged.
		case 1: {
			String type = _data.get(rowIndex).getType();
			if (type.equals(TYPE_GCM))
				return TYPE_FCM;
			return type;
		}
		default:
			throw new IllegalStateException();
		}
	}

	/**
	 * カラム名の取得
	 */
	public String getColumnName(int column) {
		switch (column) {
		case 0:
			return _context.getString(202);
		case 1:
			return _context.getString(203);
		default:
			throw new IllegalStateException();
		}
	}

	/**
	 * Applicationをロードする
	 *
	 * @param refresh trueなら既存データを置き換える
	 * @throws IOException
	 */
	public void loadData(boolean refresh) throws IOException {
		// The fetch is synchronous. An IOException propagates before setData or addData, leaving
		// the current rows untouched.
		Sender sender = _context.getSender();
		List<Application> list = sender.getApplications();
		if (refresh) {
			setData(list);
		} else {
			addData(list);
		}
	}

	/**
	 * データをクリアする
	 */
	public void clear() {
		_data.clear();
		fireTableDataChanged();
	}

	/**
	 * データを設定する
	 *
	 * @param list
	 *            新しいデータリスト
	 */
	public void setData(List<Application> list) {
		_data.clear();
		_data.addAll(list);
		fireTableDataChanged();
	}

	public void addData(List<Application> list) {
		_data.addAll(list);
		fireTableDataChanged();
	}

	public void addData(Application e) {
		_data.add(e);
		fireTableDataChanged();
	}

	public int size() {
		return _data.size();
	}

	/**
	 * Returns null only when there are no rows. On a non-empty list, an out-of-range index throws
	 * from List.get.
	 */
	public Application getData(int row) {
		if (_data.isEmpty() == true) {
			return null;
		}
		return _data.get(row);
	}

	public void removeData(int row) {
		_data.remove(row);
		fireTableDataChanged();
	}

	/**
	 * Removes the first element equal to data. An absent element leaves the rows unchanged but
	 * still fires a change.
	 */
	public void removeData(Application data) {
		_data.remove(data);
		fireTableDataChanged();
	}

	public boolean containsData(Application data) {
		return _data.contains(data);
	}

}
