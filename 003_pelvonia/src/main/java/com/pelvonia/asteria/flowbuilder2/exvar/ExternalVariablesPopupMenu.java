/*
 * Adds a Search entry to the field popup menu that starts SearchExternalVariablesAction for the
 * variable in the selected row. customizeMenu creates the SearchAction and sets whether it is
 * enabled, and the four-argument constructor then hands the ExternalVariables to that action. When
 * run, the action asks for confirmation, hides the table's window and delegates the search.
 */
package com.pelvonia.asteria.flowbuilder2.exvar;

import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.menu.search.SearchExternalVariablesAction;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldPopupMenu;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldTableModel;
import com.pelvonia.asteria.flowbuilder2.variable.Variable;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

public class ExternalVariablesPopupMenu extends FieldPopupMenu {
	/**
	 * Declared without an initializer, so the value customizeMenu stores during the superclass
	 * constructor is not reset to null once that constructor returns.
	 */
	private SearchAction _searchAction;


	/**
	 * @param table
	 */
	public ExternalVariablesPopupMenu(JTable table, ExternalVariables exvars) {
		super(table);
	}

	/**
	 * @param table
	 * @param model
	 * @param sd
	 */
	public ExternalVariablesPopupMenu(JTable table, FieldTableModel model, StreamDefinition sd,
			ExternalVariables exvars) {
		super(table,model,sd);

		// Relies on customizeMenu having run inside super(...), since that is the only place that
		// creates _searchAction.
		_searchAction.setExternalVariables(exvars);
	}


	/**
	 * @see com.pelvonia.asteria.flowbuilder2.stream.field.FieldPopupMenu#customizeMenu(javax.swing.JPopupMenu, javax.swing.JTable)
	 */
	protected void customizeMenu(JPopupMenu menu, JTable jtable) {
		// The Search entry is enabled only when the table's window is an ExternalVariablesDialog
		// for an existing file, column 0 of the selected row holds a Variable, and the model has
		// at least one field definition.
		addSeparator();

		_searchAction = new SearchAction(jtable);
		boolean enable = false;

		// 外部変数ファイルが新規の時はEnableにしない
		// 変数名を選択していないときはEnableにしない
		Window window = SwingUtilities.getWindowAncestor(jtable);
		if(window instanceof ExternalVariablesDialog) {
			ExternalVariablesDialog dialog = (ExternalVariablesDialog)window;
			if(!dialog.isNewFile()) {
				int row = jtable.getSelectedRow();
				if(row>=0) {
					Object o = jtable.getValueAt(row, 0);
					if(o instanceof Variable) {
						enable = true;
					}
				}
			}
		}

		// フィールド定義が無い時はEnableにしない
		enable = enable && getModel().getFieldDefinition().size() > 0;

		_searchAction.setEnabled(enable);
		menu.add(_searchAction);
	}

	/**
	 * 「検索」アクション
	 */
	public static class SearchAction extends AbstractAction {
		/** 外部変数オブジェククト */
		ExternalVariables _exVars = null;
		/** テーブル */
		JTable _table = null;

		/**
		 * コンストラクタ
		 */
		public SearchAction(JTable table) {
			// VK_F is the character code of 'F', so the label ends in "(F)" and matches the
			// mnemonic.
			int n = KeyEvent.VK_F;
			putValue(Action.NAME, UI.LABEL_SEARCH + "(" + (char)n + ")"); //$NON-NLS-1$ //$NON-NLS-2$
			putValue(Action.MNEMONIC_KEY,new Integer(n));
			_table = table;
		}

		/**
		 * 外部変数オブジェククトを設定する。
		 * @param exvars 外部変数オブジェククト
		 */
		public void setExternalVariables(ExternalVariables exvars) {
			_exVars = exvars;
		}

		/**
		 * 選択されている変数名からシナリオファイルを検索する。
		 * @param e アクションイベント
		 */
		public void actionPerformed(ActionEvent e) {
			if(_exVars == null) return;

			// 未選択の時は処理をしない
			int row = _table.getSelectedRow();
			if(row == -1) return;

			// メッセージを表示する
			int ret = MessageDialog.showConfirm(
				1020, UI.LABEL_EXTERNAL_VARIABLES, _exVars.getName(), JOptionPane.YES_NO_OPTION);

			// OK_OPTION and YES_OPTION share the value 0, so only a Yes answer continues.
			if(ret != JOptionPane.OK_OPTION) return;

			// 選択されている変数を取得する
			Object o = _table.getValueAt(row, 0);
			if(o instanceof Variable) {
				// テーブルを含むウィンドウを非表示にする
				SwingUtilities.getWindowAncestor(_table).setVisible(false);
				Variable v = (Variable)o;
				new SearchExternalVariablesAction(_exVars, v).actionPerformed(e);
			}
		}
	}
}
