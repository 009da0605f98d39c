/*
 * Edits a Color cell through ButtonCellEditor. The button is painted in the cell's color, and a
 * click opens a JColorChooser seeded with that color; the chosen color becomes the editor value.
 */
package com.pelvonia.swing.table;

import java.awt.Color;
import java.awt.Component;
import java.util.EventObject;

import javax.swing.JColorChooser;
import javax.swing.JTable;

public class ColorCellEditor extends ButtonCellEditor
{
	private Component _parent = null;
	private String _title;

	public ColorCellEditor()
	{
		this(null, "Select Color");
	}

	public ColorCellEditor(String title)
	{
		this(null, title);
	}

	public ColorCellEditor(Component parent, String title)
	{
		_parent = parent;
		_title = title;
	}

	/**
	 * A cancelled dialog returns null, so the old value is kept; editing stops either way.
	 */
	protected void doButtonAction(EventObject e)
	{
		Color c = (Color) getCellEditorValue();
		c = JColorChooser.showDialog(_parent, _title, c);
		if (c != null)
			setCellEditorValue(c);
		getButton().setBackground(c == null ? Color.black : c);
		stopCellEditing();
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		super.getTableCellEditorComponent(table, value, isSelected, row, column);
		// Replaces the row color set by the superclass with the cell's own color; value is cast,
		// so the column must hold Color or null.
		getButton().setBackground((Color) value);
		return getButton();
	}
}
