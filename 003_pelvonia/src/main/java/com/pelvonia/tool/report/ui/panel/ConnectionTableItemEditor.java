package com.pelvonia.tool.report.ui.panel;

import java.awt.Component;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Editor of the check box column of the connection table. Selection is toggled by the table's
 * own mouse handling (a single click waits for a possible double click), so this editor never
 * starts editing; it keeps the default text editor from opening on the row item.
 */
public class ConnectionTableItemEditor extends AbstractCellEditor implements TableCellEditor {

	private final JCheckBox _checkBox = new JCheckBox();
	private Object _value = null;

	@Override
	public boolean isCellEditable(EventObject e) {
		return false;
	}

	public Component getTableCellEditorComponent(JTable table, Object value,
			boolean isSelected, int row, int column) {
		_value = value;
		if (value instanceof ConnectionTableModel.TableItem) {
			_checkBox.setSelected(((ConnectionTableModel.TableItem) value).isSelected());
		}
		return _checkBox;
	}

	public Object getCellEditorValue() {
		return _value;
	}
}
