/*
 * Panel that shows one ExternalVariables in an ExternalVariablesTable with Search and Edit buttons
 * below it. It registers itself as a field definition listener so that each change to the
 * variables rebuilds the table model, and a selection listener enables Search only for variable
 * rows while the file is present. Search runs SearchExternalVariablesAction on the selected
 * variable; Edit runs EditExternalVariablesAction. release must be called when the view is
 * discarded to remove the definition listener.
 */
package com.pelvonia.asteria.flowbuilder2.exvar;

import com.pelvonia.asteria.flowbuilder2.event.FieldDefinitionEvent;
import com.pelvonia.asteria.flowbuilder2.event.FieldDefinitionListener;
import com.pelvonia.asteria.flowbuilder2.menu.edit.EditExternalVariablesAction;
import com.pelvonia.asteria.flowbuilder2.menu.search.SearchExternalVariablesAction;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.variable.SearchViewTarget;
import com.pelvonia.asteria.flowbuilder2.variable.Variable;
import com.pelvonia.asteria.flowbuilder2.variable.VariableSearchView;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.jidesoft.swing.JideButton;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * 外部変数ビュー.
 */
public class ExternalVariablesView extends JPanel implements
		FieldDefinitionListener, SearchViewTarget {
	private ExternalVariablesTable _table;

	/**
	 * コンストラクタ.
	 * @param ev 外部変数情報.
	 */
	public ExternalVariablesView(final ExternalVariables ev) {
		super(new BorderLayout());

		JPanel pnlFoot = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		final JideButton btnSearch = new JideButton(UI.LABEL_SEARCH,
				IconConstants.getImageIcon("find16.png"));
		btnSearch.setButtonStyle(1);
		// The listener reads _table when clicked, so it works even though the table is created
		// further down.
		btnSearch.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int row = _table.getSelectedRow();
				if (row == -1) {
					return;
				}
				// Column 0 returns the row's object itself, a group Info or a Variable; header
				// rows are ignored.
				Object o = _table.getValueAt(row, 0);
				if (o instanceof Variable) {
					Variable v = (Variable) o;
					new SearchExternalVariablesAction(ev, v).actionPerformed(e);
				}
			}
		});
		// Disabled until a variable row is selected.
		btnSearch.setEnabled(false);
		pnlFoot.add(btnSearch);

		JideButton btnEdit = new JideButton(UI.LABEL_EDIT,
				IconConstants.getImageIcon("edit16.png"));
		btnEdit.setButtonStyle(1);
		btnEdit.addActionListener(new EditExternalVariablesAction(ev));
		// Editing is unavailable when the variables file is missing; this is decided once, at
		// construction.
		btnEdit.setEnabled(!ev.isFileMissing());
		pnlFoot.add(btnEdit);

		_table = new ExternalVariablesTable(ev);
		_table.getTableHeader().setReorderingAllowed(false);
		JScrollPane sc = new JScrollPane(_table);
		// The table is also registered as the scroll pane's mouse listener.
		sc.addMouseListener(_table);

		add(sc);
		add(pnlFoot, BorderLayout.SOUTH);

		// リスナ
		ev.getVariables().addFieldDefinitionListener(this);
		_table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				int row = _table.getSelectedRow();
				if (row == -1) {
					return;
				}
				Object o = _table.getValueAt(row, 0);
				// Header rows and a missing file both disable Search.
				btnSearch.setEnabled(!ev.isFileMissing() && (o instanceof Variable));
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	public void doSearch(VariableSearchView view) {
		_table.doSearch(view);
	}

	/**
	 * プロパティ フォントを取得する.
	 * @return フォント.
	 */
	public Font getPropertyFont() {
		return _table.getFont();
	}

	/**
	 * プロパティ フォントを設定する.
	 * @param f フォント.
	 */
	public void setPropertyFont(Font f) {
		_table.setFont(f);
	}

	/**
	 * 検索ビューを設定する.
	 * @param view 検索ビュー.
	 */
	public void setSearchView(VariableSearchView view) {
		_table.setSearchView(view);
	}

	/**
	 * {@inheritDoc}
	 */
	public void fieldChanged(FieldDefinitionEvent e) {
		ExternalVariablesTableModel model = (ExternalVariablesTableModel)
				_table.getModel();
		// Rebuild the groups before firing, since the model does not notify on its own; all groups
		// return to expanded.
		model.calcData();
		model.fireTableDataChanged();
	}

	/**
	 * 外部変数情報を取得する.
	 * @return 外部変数情報.
	 */
	public ExternalVariables getExternalVariables() {
		ExternalVariablesTableModel model = (ExternalVariablesTableModel)
				_table.getModel();
		return model.getExternalVariables();
	}

	/**
	 * 解放する.
	 */
	public void release() {
		// Undoes the listener registration from the constructor so the definition no longer calls
		// back into this view.
		getExternalVariables().getVariables().removeFieldDefinitionListener(this);
	}
}
