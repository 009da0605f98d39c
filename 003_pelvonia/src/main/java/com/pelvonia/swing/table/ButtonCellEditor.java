/*
 * Lets a table cell be edited through one button. getTableCellEditorComponent stores the cell
 * value and returns the shared button. A click runs the subclass's doButtonAction, which can read
 * getCellEditorValue, store a result with setCellEditorValue and end editing. The border and
 * background take the row's selection or normal color so the button blends into the row.
 */
package com.pelvonia.swing.table;

import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.editor.PropertyEditor;
import com.pelvonia.swing.border.MatteBorder;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.EventObject;
import java.util.ResourceBundle;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;

public abstract class ButtonCellEditor extends AbstractCellEditor implements PropertyEditor
{
	private int _clickCountToStart = 1;
	private JButton _button = new JButton("");
	/**
	 * Insets are 2 pixels top and bottom and 5 left and right; the color is reset on every edit,
	 * so white is only the starting value.
	 */
	private MatteBorder _border = new MatteBorder(2, 5, 2, 5, Color.white);
	private JTable _currentTable = null;
	private Object _value = null;
	private Property _prop = null;

	public ButtonCellEditor()
	{
		_button.setBorder(_border);
		_button.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { doButtonAction(e); } });
	}

	public void setClickCountToStart(int count) { _clickCountToStart = count; }
	public int getClickCountToStart() { return _clickCountToStart; }
	protected JButton getButton() { return _button; }

	/**
	 * A mouse event starts editing only once its click count reaches _clickCountToStart, so 2
	 * needs a double click; any other event, including null, starts editing at once.
	 */
	public boolean isCellEditable(EventObject anEvent)
	{
		if (anEvent instanceof MouseEvent)
			return ((MouseEvent) anEvent).getClickCount() >= _clickCountToStart;
		return true;
	}

	public void doClick()
	{
		_button.doClick();
	}

	public void setProperty(Property prop)
	{
		_prop = prop;
	}

	public Property getProperty()
	{
		return _prop;
	}

	protected abstract void doButtonAction(EventObject e);
	public Object getCellEditorValue() { return _value; }
	public void setCellEditorValue(Object o) { _value = o; }

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		_currentTable = table;
		Color color = isSelected ? table.getSelectionBackground() : table.getBackground();
		_border.setMatteColor(color);
		_button.setBackground(color);
		setCellEditorValue(value);
		return _button;
	}

	/**
	 * Focus goes back to the table after listeners learn that editing stopped, so keyboard
	 * navigation continues in the table.
	 */
	public boolean stopCellEditing()
	{
		boolean ret = super.stopCellEditing();
		if (_currentTable != null)
			_currentTable.requestFocus();
		return ret;
	}

	public void cancelCellEditing()
	{
		super.cancelCellEditing();
		if (_currentTable != null)
			_currentTable.requestFocus();
	}

	/**
	 * Returns null when no property is set; otherwise fills the bundle's PropertyEditor.Title
	 * pattern with the property's display name.
	 */
	protected String getDialogTitle()
	{
		Property prop = getProperty();
		if (prop == null) return null;
		ResourceBundle r = ResourceBundle.getBundle("com.pelvonia.gui.resource.Resource");
		return MessageFormat.format(r.getString("PropertyEditor.Title"), prop.getDisplayName());
	}
}
