/*
 * Lists the sub-tables of one table in a single-column, read-only list and loads the clicked
 * sub-table's fields into the shared TableInfoPane. setTableInfo must run first, because it stores
 * the parent table info and adds one row per Field. A click then asks the TableProvider for that
 * sub-table's info, using the stored parent table. setSelectedSubTable only highlights a row and
 * loads nothing.
 */
package com.pelvonia.asteria.flowbuilder2.flow.creator.table.ui;

import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.flow.creator.table.model.TableInfo;
import com.pelvonia.asteria.flowbuilder2.flow.creator.table.model.TableProvider;
import com.pelvonia.asteria.flowlibrary2.plugin.Field;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class SubTableListPane extends JScrollPane {
	
	private JTable _subTableListTable;
	private DefaultTableModel _model;
	private TableProvider _provider;
	private TableInfoPane _tableInfoPane;
	/**
	 * Parent table info from the last setTableInfo call; its table is passed to the provider on
	 * each click.
	 */
	private TableInfo _tableInfo;
	
	private static final Color TABLE_BACKGROUND_COLOR = new Color(0x78d7);
	private static final Color TABLE_FOREGROUND_COLOR = Color.WHITE;

	public SubTableListPane(TableInfoPane tableInfoPane, TableProvider provider, String subTableLabel) {
		_tableInfoPane = tableInfoPane;
		_provider = provider;
		
		String[] columnNames = {subTableLabel};
		// No cell can be edited, so a click only selects a row and starts the load.
		_model = new DefaultTableModel(columnNames, 0) {
			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		
		TableCellRenderer cellRenderer = new SubTableListCellRenderer();
		_subTableListTable = new JTable(_model) {

			@Override
			public TableCellRenderer getCellRenderer(int row, int col) {
				Object o = ((DefaultTableModel) getModel()).getValueAt(row, col);
				TableCellRenderer renderer;
				if (o instanceof Field) {
					renderer = cellRenderer;
				} else {
					renderer = super.getCellRenderer(row, col);
				}
				return renderer;
			}
			
			@Override
			public Component prepareEditor(TableCellEditor editor, int row, int column) {
				Component c = super.prepareEditor(editor, row, column);
				c.setBackground(TABLE_BACKGROUND_COLOR);
				c.setForeground(TABLE_FOREGROUND_COLOR);
				return c;
			}
		};
		_subTableListTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_subTableListTable.setSelectionBackground(TABLE_BACKGROUND_COLOR);
		_subTableListTable.setSelectionForeground(TABLE_FOREGROUND_COLOR);
		_subTableListTable.setRowHeight(20);
		_subTableListTable.addMouseListener(new MouseListener() {
			@Override
			public void mouseReleased(MouseEvent arg0) {

			}
			
			@Override
			public void mousePressed(MouseEvent arg0) {

			}
			
			@Override
			public void mouseExited(MouseEvent arg0) {
				
			}
			
			@Override
			public void mouseEntered(MouseEvent arg0) {
				
			}
			
			@Override
			public void mouseClicked(MouseEvent e) {
				try {
					selectedSubTable((Field) _subTableListTable.getValueAt(_subTableListTable.getSelectedRow(), _subTableListTable.getSelectedColumn()));
				} catch (IOException e1) {
					MessageDialog.showError(e1);
				}
			}
		});
		
		setViewportView(_subTableListTable);
	}
	
	/**
	 * setRowCount(0) drops the previous table's rows before one row is added per field, in the
	 * table info's field order.
	 */
	public void setTableInfo(TableInfo tableInfo) {
		_tableInfo = tableInfo;
		_model.setRowCount(0);

		for (Field field : tableInfo.getFields()) {
			_model.addRow(new Object[] { field });
		}
	}

	private void selectedSubTable(Field subTable) throws IOException {
		TableInfo tableInfo = _provider.getSubTableInfo(_tableInfo.getTable(), subTable);
		_tableInfoPane.setTableInfo(tableInfo);
	}

	/**
	 * When no row matches the name, the current selection is left as it is.
	 */
	public void setSelectedSubTable(Field subTable) {
		int index = getRowIndex(subTable);
		if (index >= 0) _subTableListTable.setRowSelectionInterval(index, index);
	}

	/**
	 * Compares by field name, not object identity, and returns the first match or -1; for example,
	 * rows a, b, c and name b give 1.
	 */
	private int getRowIndex(Field subTable) {
		for (int i = 0; i < _model.getRowCount(); i++) {
			Field field = (Field) _model.getValueAt(i, 0);
			if (field.getName().equals(subTable.getName())) {
				return i;
			}
		}
		return -1;
	}
	
	private class SubTableListCellRenderer extends DefaultTableCellRenderer {

		public SubTableListCellRenderer() {
			super();
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			// Passes the field's name rather than the Field object, so the cell shows the name.
			return super.getTableCellRendererComponent(table, ((Field) value).getName(), isSelected, hasFocus, row, column);
		}
	}
}
