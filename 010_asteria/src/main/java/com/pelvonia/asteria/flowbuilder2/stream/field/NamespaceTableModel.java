/*
 * Holds the working copy of the namespace prefix/URI pairs shown by NamespaceDialog, plus one
 * extra row at the end for adding a new entry. A URI typed into that row is kept in _newURI until
 * a prefix is entered. The prefix then appends a Namespace with both values and clears _newURI for
 * the next addition.
 */
package com.pelvonia.asteria.flowbuilder2.stream.field;

import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 *  XMLストリーム定義の名前空間テーブルモデル
 */
class NamespaceTableModel extends AbstractTableModel {
	private static final String[] COLUMN_NAMES = new String[] { "Prefix", "URI" };
	protected static final BuilderInfo MF = BuilderInfo.getInstance();

	private List _list = new ArrayList();
	private String _newURI = "";
	private boolean _bEditable;

	public NamespaceTableModel(List list, boolean bEditable) {
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				Namespace ns = (Namespace)list.get(i);
				_list.add(ns.clone());
			}
		}
		_bEditable = bEditable;
	}

	public List getList() {
		return _list;
	}

	public int getColumnCount() { return 2; }

	public String getColumnName(int column) {
		return COLUMN_NAMES[column];
	}

	/**
	 * The extra row is the entry row; in it, column 0 shows null and column 1 shows _newURI.
	 */
	public int getRowCount() { return _list.size() + 1; }

	public Object getValueAt(int row, int column) {
		if (row < _list.size()) {
			Namespace ns = (Namespace)_list.get(row);
			return column == 0 ? ns.getPrefix() : ns.getURI();
		}

		if (column == 1) return _newURI;
		else return null;
	}

	public boolean isEditable() { return _bEditable; }
	public boolean isCellEditable(int row, int column) { return _bEditable; }

	public void setValueAt(Object aValue, int row, int column) {
		// Null or empty text is ignored, so editing cannot clear a prefix or URI to "".
		if (aValue == null || aValue.toString().length() == 0) return;
		String v = aValue.toString();

		if (column == 0) {
			// A prefix must pass validNamespacePrefix and must differ from every listed prefix,
			// including the one already on the row being edited.
			if (!XMLFieldDefinition.validNamespacePrefix(v)) {
				MessageDialog.showError(MF.getFormatString(2204, v));
				return;
			}

			// 名前空間の重複チェック
			for (int i = 0; i < _list.size(); i++) {
				Namespace ns = (Namespace)_list.get(i);
				if (ns.getPrefix().equals(v)) {
					MessageDialog.showError(MF.getFormatString(2205, v));
					return;
				}
			}
		}

		if (row < _list.size()) {
			Namespace ns = (Namespace)_list.get(row);
			if (column == 0) ns.setPrefix(v);
			else ns.setURI(v);
		} else {
			// For example, typing the URI "urn:a" and then the prefix "a" in the last row appends
			// Namespace("a", "urn:a"); typing the prefix first appends it with an empty URI.
			if (column == 0) {
				// 最終行の編集
				_list.add(new Namespace(v, _newURI));
				// 次の行を追加するために URI を初期化
				_newURI = "";
			} else {
				_newURI = v;
			}
		}
		fireTableCellUpdated(row, column);
	}
}
