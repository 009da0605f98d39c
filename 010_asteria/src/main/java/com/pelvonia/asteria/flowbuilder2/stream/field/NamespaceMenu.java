/*
 * Builds the right-click menu for the namespace table, with move up, move down and delete actions
 * that work on the row selected in the table. Each action swaps or removes entries directly in the
 * list from NamespaceTableModel.getList and then fires a table data change. Enabled states are
 * fixed when the menu is built, and each action checks editability and the selection again when it
 * runs.
 */
package com.pelvonia.asteria.flowbuilder2.stream.field;

import com.pelvonia.asteria.flowbuilder2.resource.UI;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.JTable;

/**
 *  XMLストリーム定義の名前空間ポップアップメニュー
 */
class NamespaceMenu extends JPopupMenu {
	private JTable _table;
	private NamespaceTableModel _model;

	/**
	 *  コンストラクタ
	 */
	public NamespaceMenu(JTable table, NamespaceTableModel model) {
		_table = table;
		_model = model;

		int row = table.getSelectedRow();
		table.getRowCount();

		List list = model.getList();

		Action a = new MoveUpAction();
		// Move up needs a selected entry row after the first one, and the trailing blank row does
		// not count; for example, with 3 entries only rows 1 and 2 qualify.
		a.setEnabled(model.isEditable() && list.size() > 1 && row > 0 && row < list.size());
		add(a);

		a = new MoveDownAction();
		// Move down needs an entry row that has another entry after it; with 3 entries only rows 0
		// and 1 qualify.
		a.setEnabled(model.isEditable() && list.size() > 1 && row >= 0 && row < (list.size() -1 ));
		add(a);

		addSeparator();

		a = new DeleteAction();
		a.setEnabled(model.isEditable() && list.size() > 0 && (row >= 0 && row < list.size()));
		add(a);
	}

	// 上へ移動
	private class MoveUpAction extends AbstractAction {
		public MoveUpAction() {
			int n = KeyEvent.VK_U;
			putValue(NAME, UI.FIELD_POPUP_MOVE_UP + "(" + (char)n + ")");
			putValue(MNEMONIC_KEY, new Integer(n));
		}

		public void actionPerformed(ActionEvent e) {
			// The checks are repeated here because the selection or the list can change between
			// building the menu and choosing the item.
			if (!_model.isEditable()) return;

			int row = _table.getSelectedRow();
			List list = _model.getList();
			if (row <= 0 || row >= list.size()) return;
			Object o1 = list.get(row);
			Object o2 = list.get(row - 1);
			list.set(row, o2);
			list.set(row - 1, o1);
			_model.fireTableDataChanged();
		}
	}

	// 下げる
	private class MoveDownAction extends AbstractAction {
		public MoveDownAction() {
			int n = KeyEvent.VK_D;
			putValue(NAME, UI.FIELD_POPUP_MOVE_DOWN + "(" + (char)n + ")");
			putValue(MNEMONIC_KEY, new Integer(n));
		}

		public void actionPerformed(ActionEvent e) {
			if (!_model.isEditable()) return;

			int row = _table.getSelectedRow();
			List list = _model.getList();
			if (row < 0 || row >= (list.size() - 1)) return;

			Object o1 = list.get(row);
			Object o2 = list.get(row + 1);
			list.set(row, o2);
			list.set(row + 1, o1);
			_model.fireTableDataChanged();
		}
	}

	// 削除
	private class DeleteAction extends AbstractAction {
		public DeleteAction() {
			int n = KeyEvent.VK_R;
			putValue(NAME, UI.FIELD_POPUP_DELETE + "(" + (char)n + ")");
			putValue(MNEMONIC_KEY, new Integer(n));
		}

		public void actionPerformed(ActionEvent e) {
			if (!_model.isEditable()) return;

			int row = _table.getSelectedRow();
			List list = _model.getList();
			if (row < 0 || row >= list.size()) return;

			list.remove(row);
			_model.fireTableDataChanged();
		}
	}
}
