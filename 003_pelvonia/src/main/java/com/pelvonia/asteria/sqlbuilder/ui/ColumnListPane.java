/*
 * Wraps a ColumnListModel in a scrollable single-selection JTable for editing one column list, and
 * supplies its cell editors, keyboard shortcuts and popup menu. Column 0 is edited through the
 * column combo and column 2 through a sort-direction or aggregate combo built for the mode type.
 * Delete, Ctrl+Up, Ctrl+Down and the popup entries pass the selected entry and the model's undo
 * manager to RemoveColumnAction or MoveColumnAction, and the keyboard handlers then reselect a
 * row.
 */
package com.pelvonia.asteria.sqlbuilder.ui;

import com.pelvonia.asteria.sqlbuilder.menu.MoveColumnAction;
import com.pelvonia.asteria.sqlbuilder.menu.RemoveColumnAction;
import com.pelvonia.asteria.sqlbuilder.model.Aggregate;
import com.pelvonia.asteria.sqlbuilder.model.ColumnList;
import com.pelvonia.asteria.sqlbuilder.model.ColumnPhrase;
import com.pelvonia.asteria.sqlbuilder.model.SQLBuilder;
import com.pelvonia.gui.undo.UndoManager;
import com.pelvonia.swing.menu.PopupMenuAdapter;
import com.pelvonia.swing.menu.PopupMenuProvider;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.DefaultCellEditor;
import javax.swing.InputMap;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellEditor;

public class ColumnListPane extends JPanel
		implements PopupMenuProvider
{
	private ColumnListModel _model;
	private TableCellEditor _columnEditor;
	private TableCellEditor _optionEditor;
	private SQLBuilder _builder;
	private JTable _jtable;
	
	public ColumnListPane(UndoManager um, SQLBuilder builder, ColumnList list, int type)
	{
		super(new BorderLayout());
		_builder = builder;
		_model = new ColumnListModel(um, list, type);
		// The editor fields are assigned after this table is built, but they are read at edit
		// time, so the later values are the ones used.
		_jtable = new JTable(_model)
		{
			public TableCellEditor getCellEditor(int row, int col)
			{
				switch(col)
				{
				case 0:
					return _columnEditor;
				case 2:
					return _optionEditor;
				default:
					return super.getCellEditor(row, col);
				}
			}
		};
		// Fixed column order keeps view indices equal to model indices, which the editor switch
		// above and the model's index checks depend on.
		_jtable.getTableHeader().setReorderingAllowed(false);
		_jtable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		_columnEditor = new ColumnCellEditor(builder);
		// Plain select mode leaves the option editor null; its model has only two columns, so
		// column 2 never exists there.
		if(type == 2)
		{
			// ORDER BY: sort direction
			JComboBox combo = new JComboBox();
			combo.addItem(ColumnListModel.SORT_ASC);
			combo.addItem(ColumnListModel.SORT_DESC);
			combo.setEditable(false);
			_optionEditor = new DefaultCellEditor(combo);
		}
		else if(type == 3)
		{
			// GROUP BY: aggregate function
			JComboBox combo = new JComboBox();
			for(Aggregate a : Aggregate.values())
			{
				if(a != Aggregate.COUNT_ASTERISK)
					combo.addItem(a);
			}
			combo.setEditable(false);
			_optionEditor = new DefaultCellEditor(combo);
		}
		
		JScrollPane sc = new JScrollPane(_jtable);
		
		add(sc);
		
		// The listener goes on both the table and the scroll pane so mouse events over the scroll
		// pane outside the rows reach the popup provider too.
		PopupMenuAdapter ma = new PopupMenuAdapter(this);
		_jtable.addMouseListener(ma);
		sc.addMouseListener(ma);
		
		InputMap imap = _jtable.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		// Delete fires on key release (the true flag); the move shortcuts fire on press with Ctrl
		// held.
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, true), "Delete");
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.CTRL_MASK), "MoveUp");
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.CTRL_MASK), "MoveDown");
		ActionMap amap = _jtable.getActionMap();
		amap.put("Delete", new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				ColumnPhrase col = getSelectedColumn();
				if(col == null)
					return;
				
				// Read before removal so the same index can be reselected; it stays valid because
				// the insertion row keeps the row count at the old list size, e.g. deleting row 2
				// of 3 entries leaves rows 0 to 2 with row 2 as the insertion row.
				int row = _jtable.getSelectedRow();
				new RemoveColumnAction(getUndoManager(), col, getColumnList())
					.actionPerformed(e);
				
				// An open editor is cancelled so it cannot write its value into the row that now
				// holds a different entry.
				TableCellEditor editor = _jtable.getCellEditor();
				if(editor != null)
					editor.cancelCellEditing();
				_jtable.setRowSelectionInterval(row, row);
			}
		});
		amap.put("MoveUp", new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				ColumnPhrase col = getSelectedColumn();
				if(col == null)
					return;
				
				int idx = new MoveColumnAction(getUndoManager(), getColumnList(), col, true)
						.doAction(e);
				// A result of -1 leaves the selection unchanged.
				if(idx != -1)
					_jtable.setRowSelectionInterval(idx, idx);
			}
		});
		amap.put("MoveDown", new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				ColumnPhrase col = getSelectedColumn();
				if(col == null)
					return;
				
				int idx = new MoveColumnAction(getUndoManager(), getColumnList(), col, false)
						.doAction(e);
				if(idx != -1)
					_jtable.setRowSelectionInterval(idx, idx);
			}
		});
	}
	
	public ColumnList getColumnList()
	{
		return _model.getColumnList();
	}
	
	private ColumnPhrase getSelectedColumn()
	{
		int idx = _jtable.getSelectedRow();
		// Both no selection and the insertion row yield null.
		if(idx == -1 || idx >= getColumnList().size())
			return null;
		return getColumnList().getColumn(idx);
	}
	
	public UndoManager getUndoManager()
	{
		return _model.getUndoManager();
	}
	
	public void release()
	{
		_model.release();
	}

	public JPopupMenu getPopupMenu(Object o, Point p)
	{
		ColumnPhrase col = null;
		int idx = _jtable.getSelectedRow();
		// With no entry selected col stays null, and the move and remove actions are built with
		// that null.
		if(idx != -1 && idx < getColumnList().size())
			col = (getColumnList().getColumn(idx));
		else
			idx = getColumnList().size();
		
		JPopupMenu menu = new JPopupMenu();
		menu.add(new MoveColumnAction(getUndoManager(), getColumnList(), col, true));
		menu.add(new MoveColumnAction(getUndoManager(), getColumnList(), col, false));
		menu.addSeparator();
		menu.add(new RemoveColumnAction(getUndoManager(), col, getColumnList()));
		return menu;
	}

}
