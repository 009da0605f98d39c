/*
 * Flattens one ExternalVariables into table rows grouped by kind: calcData starts a new Info each
 * time the kind changes, and each group shows as a header row followed, when expanded, by its
 * variables. Row count and row lookup both rescan the groups, so they follow expand flags changed
 * through Info.setExpand. calcData fires no event, so callers must fire one after it.
 */
package com.pelvonia.asteria.flowbuilder2.exvar;

import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.variable.Variable;
import com.pelvonia.asteria.flowbuilder2.variable.VariableDefinition;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * 外部変数テーブルモデル.
 */
class ExternalVariablesTableModel extends AbstractTableModel {
	/** カラム名のリスト. */
	private static final String[] COLUMN_NAMES = {
		UI.VARIABLE_NAME, UI.FIELD_TYPE, UI.FIELD_DEFAULT, UI.FIELD_DESCRIPTION
		};
	/** 一覧. */
	private List _list = new ArrayList();
	/** 外部変数. */
	private ExternalVariables _ev;

	/**
	 * コンストラクタ.
	 * @param ev 外部変数.
	 */
	public ExternalVariablesTableModel(ExternalVariables ev) {
		_ev = ev;
		calcData();
	}

	/**
	 * 内部データを計算する.
	 */
	public void calcData() {
		_list.clear();
		Info info = null;
		VariableDefinition vd = _ev.getVariables();
		for (int i = 0; i < vd.size(); i++) {
			Variable v = (Variable) vd.getField(i);
			// Only consecutive variables of the same kind share a group; kinds ordered A, A, B, A
			// give three groups, with A appearing twice.
			if ((info == null) || (info.getKind() != v.getKind())) {
				info = new Info(v.getKind());
				_list.add(info);
			}
			info.getList().add(v);
		}
	}

	/**
	 * 外部変数情報を取得する.
	 * @return 外部変数情報.
	 */
	public ExternalVariables getExternalVariables() {
		return _ev;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getRowCount() {
		// Two expanded groups of 2 and 1 variables give 5 rows; collapsing the first gives 3.
		int ret = 0;
		for (int i = 0; i < _list.size(); i++) {
			ret++;
			Info info = (Info) _list.get(i);
			if (info.isExpand()) {
				ret += info.getList().size();
			}
		}
		return ret;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getColumnCount() {
		return 4;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getColumnName(int column) {
		return COLUMN_NAMES[column];
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getValueAt(int row, int column) {
		// The column is ignored, so every cell of a row holds the same Info or Variable.
		return getValueAt(row);
	}

	/**
	 * 指定の行のデータを取得する.
	 * @param row 行番号.
	 * @return 指定の行のデータ.
	 */
	private Object getValueAt(int row) {
		// idx counts down through the groups: with groups of 2 (expanded), 3 (collapsed) and 1
		// (expanded) variables, row 4 skips the first group's 3 rows to reach 1, skips the
		// collapsed header to reach 0, and returns the third group's header.
		int idx = row;
		for (int i = 0; i < _list.size(); i++) {
			Info info = (Info) _list.get(i);
			if (idx == 0) {
				return info;
			}
			if (info.isExpand()) {
				List vList = info.getList();
				if (idx <= vList.size()) {
					return vList.get(idx - 1);
				}
				idx -= (vList.size() + 1);
			} else {
				idx--;
			}
		}
		return null;
	}

	/**
	 * 外部変数種別ごとの情報.
	 */
	static class Info {
		/** 外部変数種別. */
		private int _kind;
		/** 展開状態. */
		private boolean _bExpand = true;
		/** 変数の一覧. */
		private List _list = new ArrayList();

		/**
		 * コンストラクタ.
		 * @param kind 外部変数種別.
		 */
		public Info(int kind) {
			_kind = kind;
		}

		/**
		 * 外部変数種別を取得する.
		 * @return 外部変数種別.
		 */
		public int getKind() {
			return _kind;
		}

		/**
		 * 外部変数種別の文字列を取得する.
		 * @return 外部変数種別の文字列.
		 */
		public String getLabel() {
			return Variable.kindToLabel(_kind);
		}

		/**
		 * 変数一覧を取得する.
		 * @return 変数一覧.
		 */
		public List getList() {
			return _list;
		}

		/**
		 * 展開状態を取得する.
		 * @return 展開/折畳み状態.
		 */
		public boolean isExpand() {
			return _bExpand;
		}

		/**
		 * 展開状態を設定する.
		 * @param b 展開/折畳み状態.
		 */
		public void setExpand(boolean b) {
			_bExpand = b;
		}
	}
}
