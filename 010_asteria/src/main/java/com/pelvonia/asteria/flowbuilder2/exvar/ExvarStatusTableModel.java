/*
 * Table model for a list of external-variable statuses in which column 0 is an update checkbox,
 * backed by the _selects array that runs parallel to the list and starts all true. A row's
 * checkbox shows and can be edited only when its status is not 0 and its file is not open in the
 * home node; otherwise the cell is null and read-only. getUpdateList and hasCheckedRow read the
 * selections back.
 */
package com.pelvonia.asteria.flowbuilder2.exvar;

import com.pelvonia.asteria.flowbuilder2.file.FileNode;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowengine2.exvar.ExternalVariablesStatus;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * 外部変数ステータス テーブルモデル.
 */
class ExvarStatusTableModel extends AbstractTableModel {
	/** カラムのリスト. */
	private static final String[] COLUMN_NAMES = {
		UI.LABEL_UPDATE, UI.FILEPATH, UI.PROJECT_NAME, UI.LABEL_STATUS
		};

	private HomeNode _hn;
	private List<ExternalVariablesStatus> _list;
	/**
	 * One flag per row, at the same indexes as _list, sized from the list at construction.
	 */
	private boolean[] _selects;

	/**
	 * コンストラクタ.
	 * @param hn ホームノード.
	 * @param list 外部変数ステータスリスト.
	 */
	public ExvarStatusTableModel(
			HomeNode hn, List<ExternalVariablesStatus> list) {
		_hn = hn;
		_list = list;
		_selects = new boolean[list.size()];
		for (int i = 0; i < _selects.length; i++) {
			_selects[i] = true;
		}
	}

	@Override
	public int getColumnCount() {
		return 4;
	}

	public Class getColumnClass(int col){
		switch (col) {
		case 0://checkbox
			// Boolean makes JTable draw this column as a checkbox.
			return Boolean.class;
		case 1://ファイルパス
			return String.class;
		case 2://プロジェクト名
			return String.class;
		case 3://ステータス
			return String.class;
		default:
			return super.getColumnClass(col);
		}
	}

	@Override
	public int getRowCount() {
		return _list.size();
	}

	@Override
	public String getColumnName(int column) {
		return COLUMN_NAMES[column];
	}

	/**
	 * 外部変数ステータスを取得する.
	 * @param row 行番号.
	 * @return 外部変数ステータス.
	 */
	public ExternalVariablesStatus getStatus(int row) {
		return _list.get(row);
	}

	@Override
	public Object getValueAt(int row, int column) {
		ExternalVariablesStatus status = _list.get(row);
		switch (column) {
		case 0: {//checkbox
			// Status 0, which statusToStr labels synchronized, needs no update, so no checkbox.
			if (status.getStatus() == 0) {
				return null;
			}
			FileNode node = _hn.getFileNode(status.getFilePath());
			if ((node != null) && node.isOpened()) {
				return null;
			}
			return _selects[row];
		}
		case 1:
			return status.getFilePath();
		case 2:
			return status.getProjectName();
		case 3: {
			// An open file is labelled as being edited instead of showing its status.
			FileNode node = _hn.getFileNode(status.getFilePath());
			if ((node != null) && node.isOpened()) {
				return UI.LABEL_EDITING;
			}
			return ExternalVariablesUtil.statusToStr(status);
		}
		default:
			throw new IllegalStateException();
		}
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		// Same rules as column 0 of getValueAt: editable only where a checkbox value is shown.
		if ((col == 0) && (row < _list.size())) {
			ExternalVariablesStatus status = getStatus(row);
			if (status.getStatus() == 0) {
				return false;
			}
			FileNode node = _hn.getFileNode(status.getFilePath());
			if ((node != null) && node.isOpened()) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * 更新対象の外部変数ステータスリストを取得する.
	 * @return 更新対象の外部変数ステータスリスト.
	 */
	public List<ExternalVariablesStatus> getUpdateList() {
		List ret = new ArrayList(_list.size());
		for (int i = 0; i < _list.size(); i++) {
			ExternalVariablesStatus status = _list.get(i);
			// Only the status code and the flag are checked here, not whether the file is open.
			if ((status.getStatus() != 0) && _selects[i]) {
				ret.add(status);
			}
		}
		return ret;
	}

	@Override
	public void setValueAt(Object o, int row, int col) {
		if (col != 0) {
			return;
		}
		if (row >= _list.size()) {
			return;
		}
		_selects[row] = (Boolean) o;
	}

	/**
	 * テーブル内にチェック済みの行が存在するかを返す.
	 * @return チェック済みの行が存在する場合はtrueを返す.
	 */
	public boolean hasCheckedRow() {
		int count = getRowCount();
		for (int i = 0; i < count; i++) {
			// Goes through getValueAt, so rows with status 0 or an open file never count as
			// checked.
			Boolean b = (Boolean) getValueAt(i, 0);
			if ((b != null) && b.booleanValue()) {
				return true;
			}
		}
		return false;
	}
}
