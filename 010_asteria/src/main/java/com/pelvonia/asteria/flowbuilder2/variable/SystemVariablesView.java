/*
 * Shows the given system variables as a one-column, read-only table that allows a single
 * selection, with an edit button in the footer that triggers a menu action. Once setSearchView has
 * been called, each settled selection change runs doSearch. doSearch reads the NameDef in the
 * selected row and asks the search view to search by its name. The model copies the array's
 * elements into its own grid at construction, so the row count is fixed from then on.
 */
package com.pelvonia.asteria.flowbuilder2.variable;

import com.pelvonia.asteria.flowbuilder2.AppUtil;
import com.pelvonia.asteria.flowbuilder2.config.UIProfile;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.gui.namedef.NameDef;
import com.jidesoft.swing.JideButton;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import java.util.Collections;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class SystemVariablesView extends JPanel implements SearchViewTarget
{
	private JTable _table;

	@SuppressWarnings("serial")
	public SystemVariablesView(NameDef[] systemVariables)
	{
		// The table goes in the center region and the button footer goes in the south region.
		super(new BorderLayout());

		// With no popup menu of its own, the panel uses its parent's popup menu; the table does
		// the same at setInheritsPopupMenu below.
		setInheritsPopupMenu(true);

		// 푸터
		JPanel pnlFoot = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JideButton btnEdit = new JideButton(UI.LABEL_SELECT, IconConstants.getImageIcon("edit16.png"));
		btnEdit.addActionListener(AppUtil.getMenuAction("Flow.EditSystemVariables"));
		pnlFoot.add(btnEdit);

		// 테이블 생성
		final String [] columnNames = new String[]{UI.VARIABLE_NAME};
		// Each row holds one NameDef in column 0, and doSearch reads it back from that column.
		final Object [][] data = new NameDef[systemVariables.length][1];
		for(int i = 0; i < systemVariables.length; i++)
			data[i][0] = systemVariables[i];
		TableModel model = new AbstractTableModel()
		{
			@Override
			public String getColumnName(int column)
			{
				return columnNames[column].toString();
			}

			@Override
			public int getRowCount()
			{
				return data.length;
			}

			@Override
			public int getColumnCount()
			{
				return columnNames.length;
			}

			@Override
			public Object getValueAt(int row, int col)
			{
				return data[row][col];
			}

			@Override
			public boolean isCellEditable(int row, int column)
			{
				// Every cell refuses editing; changes go through the footer's edit action instead.
				return false;
			}
		};
		_table = new JTable(model);
		_table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// With empty traversal key sets, the focus manager does not take Tab and Shift+Tab, so
		// these keys reach the table's own key bindings.
		_table.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);
		_table.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);
		_table.getTableHeader().setReorderingAllowed(false);  // 컬럼 순서를 변경할 수 없게
		_table.setInheritsPopupMenu(true);
		_table.setGridColor(UIProfile.TABLE_LINE_COLOR);
		add(new JScrollPane(_table), BorderLayout.CENTER);
		add(pnlFoot, BorderLayout.SOUTH);
	}

	/**
	 * Every call adds another listener, so calling it twice makes each selection change search
	 * twice.
	 */
	public void setSearchView(final VariableSearchView view)
	{
		_table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				// Skipping adjusting events means a mouse drag across rows searches once, when the
				// selection settles.
				if(e.getValueIsAdjusting()) return;
				doSearch(view);
			}
		});
	}

	public void doSearch(VariableSearchView view)
	{
		// The row is -1 when nothing is selected, for example after the selection is cleared, and
		// then no search is made.
		int row = _table.getSelectedRow();
		if(row == -1)
			return;
		Object o = _table.getModel().getValueAt(row, 0);
		if(! (o instanceof NameDef))
			return;
		NameDef nd = (NameDef) o;
		// Passes the fixed code 13 with the name; VariableEditor passes 11 for the same call.
		view.search(13, nd.getName());
	}
}
