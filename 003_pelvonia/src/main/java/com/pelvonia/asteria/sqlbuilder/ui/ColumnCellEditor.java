/*
 * Edits a table cell as a combo box listing every column of every table in the builder, rebuilt
 * each time editing starts so it matches the builder's current tables. A cell holding a
 * SelectColumn opens with its underlying Column selected, and any other value opens with null.
 */
package com.pelvonia.asteria.sqlbuilder.ui;

import com.pelvonia.asteria.sqlbuilder.model.Column;
import com.pelvonia.asteria.sqlbuilder.model.SQLBuilder;
import com.pelvonia.asteria.sqlbuilder.model.SelectColumn;
import com.pelvonia.asteria.sqlbuilder.model.Table;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;

class ColumnCellEditor extends DefaultCellEditor
{
	private SQLBuilder _builder;
	
	public ColumnCellEditor(SQLBuilder builder)
	{
		super(new JComboBox());
		_builder = builder;
		((JComboBox)getComponent()).setRenderer(
				new ColumnListCellRenderer());
	}
	
	public Component getTableCellEditorComponent(JTable table, Object value,
			boolean isSelected, int row, int column)
	{
		// Runs before the superclass applies the value, so the matching item already exists when
		// it is selected.
		setupComboBox();
		Column c = null;
		if(value instanceof SelectColumn)
			c = ((SelectColumn)value).getColumn();
		return super.getTableCellEditorComponent(table, c, isSelected,
				row, column);
	}
	
	private void setupComboBox()
	{
		JComboBox combo = (JComboBox)getComponent();
		combo.removeAllItems();
		for(int i = 0; i < _builder.getTableCount(); i++)
		{
			Table t = _builder.getTable(i);
			for(int j = 0; j < t.getColumnCount(); j++)
			{
				combo.addItem(t.getColumn(j));
			}
		}
	}

}
