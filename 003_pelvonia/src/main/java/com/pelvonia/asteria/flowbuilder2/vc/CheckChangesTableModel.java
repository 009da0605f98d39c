/*
 * Table model that exposes a replaceable list of FileInfo as eight columns. The FileInfo itself
 * goes in column 0, and the other seven columns are strings drawn from the entry's version status
 * and its named properties.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.vc.VersionStatus;

import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 *
 * 変更チェックダイアログのファイル一覧のテーブルモデル。
 * 
 */
class CheckChangesTableModel extends AbstractTableModel {
	/**
	 * This list is held by reference and is replaced wholesale by setList; rows are read from it
	 * on demand.
	 */
	private List<FileInfo> _list;

	/** 列名リスト */
	private static final String[] COLUMN_NAMES = {
		UI.LABEL_PATH,
		UI.LABEL_VERSION_STATUS,
		UI.LABEL_REMOTE_STATUS,
		UI.LABEL_LOCK,
		UI.LABEL_LOCK_COMMENT,
		UI.LABEL_AUTHOR,
		UI.LABEL_REVISION,
		UI.LABEL_DATE,
	};

	/**
	 * コンストラクタ。<br>
	 * ファイル情報リストで表の内容を構成する。
	 * 
	 * @param list	ファイル情報リスト。
	 */
	public CheckChangesTableModel(List<FileInfo> list) {
		_list = list;
	}

    public List getList() {
        return _list;
    }
	/**
	 * The swap fires a full data-changed event, so the JTable re-reads the row count and every
	 * cell.
	 */
	public void setList(List list) {
		_list = list;
		this.fireTableDataChanged();
	}

	/**
	 * 列の数を返す。
	 * @return 列の数
	 */
	public int getColumnCount() {
		// This count must stay equal to the length of COLUMN_NAMES, which getColumnName indexes
		// directly.
		return 8;
	}

	/**
	 * 指定列のクラスを返す。
	 * @return 列のクラス (0列目のみFileInfoクラス)
	 */
	public Class getColumnClass(int col) {
		return (col == 0 ? FileInfo.class : String.class);
	}

	/**
	 * 行数を返す。
	 * @return 行数
	 */
	public int getRowCount() {
		return _list.size();
	}

	/**
	 * 列名を返す。
	 * @param column	列番号
	 * @return 列名
	 */
	public String getColumnName(int column) {
		return COLUMN_NAMES[column];
	}

	/**
	 * 指定したセルの値を返す。
	 * @param row		行番号
	 * @param column	列番号
	 * @return 指定したセルの値
	 */
	public Object getValueAt(int row, int column) {
		// This guard returns null for a row beyond the current list, for example while a table
		// still holds the row count from before setList shrank the list.
		if (row >= _list.size())
			return null;

		FileInfo info = _list.get(row);
		String ret = null;
		switch (column) {
		case 0:
			return info;

		case 1:
			VersionStatus vs = info.getVersionStatus();
			ret = VersionControlUtil.getStatusStr(vs);
			// Boolean.valueOf returns false for a missing property, so the attribute marker
			// appears only when the flag is literally "true".
			if (VersionStatus.MODIFIED.equals(vs)	// 内容変更
				&& Boolean.valueOf(info.getProperty("modifiedPropertiesOnly"))) {
				ret += "(" + UI.LABEL_ATTRIBUTE +")";
			}
			break;

		case 2:
			vs = VersionStatus.getInstance(info.getProperty("remoteStatus"));
			ret = VersionControlUtil.getStatusStr(vs);
			if (VersionStatus.MODIFIED.equals(vs)	// 内容変更
				&& Boolean.valueOf(info.getProperty("updatedPropertiesOnly"))) {
				ret += "(" + UI.LABEL_ATTRIBUTE +")";
			}
			break;

		case 3:
			ret = info.getProperty("lockOwner");
			break;

		case 4:
			ret = info.getProperty("lockComment");
			break;

		case 5:
			ret = info.getProperty("author");
			break;

		case 6:
			String strRevision = info.getProperty("committedRevision");
			// Positive numbers are shown; "0" or "-1" gives a blank cell, while a non-numeric
			// revision such as a hash is shown unchanged.
			if (!StringUtil.isEmpty(strRevision)) {
				try {
					if (Long.valueOf(strRevision) > 0) {
						ret = strRevision;
					}
				} catch (NumberFormatException e) {
					ret = strRevision;
				}
			}
			break;

		case 7:
			ret = info.getProperty("date");
			break;
		}

		return ret;
	}
}
