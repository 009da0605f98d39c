/*
 * Lets a JTable edit cells whose model values are Swing components by handing back the stored
 * component itself as the editor. The row and column recorded on each getTableCellEditorComponent
 * call are later used by getCellEditorValue to read that same component from the model. Finishing
 * an edit therefore writes the same object back.
 */
package com.pelvonia.asteria.flowlibrary2.component.kintone.dialog.component;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;

public class ComponentCellEditor extends AbstractCellEditor implements TableCellEditor {
	private static final long serialVersionUID = 8254251239298978790L;
	protected JComponent _component = null;
	protected int  _row;
	protected int  _column;
	private DefaultTableModel _model;

	public ComponentCellEditor(DefaultTableModel model){
		_model = model;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table , Object value, boolean isSelected, int row, int column){
		_component = (JComponent)value;
		_row    = row;
		_column = column;

		return _component;
	}

	@Override
	public Object getCellEditorValue(){
		// Relies on getTableCellEditorComponent having run first; before that the stored row and
		// column are both 0.
		JComponent value = (JComponent)_model.getValueAt(_row, _column);
		return value;
	}
}
