/*
 * Edits a variable's default value in a table cell by passing the work to one of five editors,
 * chosen from the variable's value type each time editing starts. getTableCellEditorComponent
 * records the chosen editor and type in _current and _currentType. getCellEditorValue,
 * stopCellEditing and cancelCellEditing act on that recorded editor, so they rely on an earlier
 * call to it. Listeners are registered on all five editors, so whichever one is active reports
 * stop and cancel events. getCellEditorValue turns the raw editor output back into a Value of the
 * recorded type.
 */
package com.pelvonia.asteria.flowbuilder2.variable;

import com.pelvonia.asteria.flowbuilder2.AppConstants;
import com.pelvonia.asteria.flowbuilder2.property.editor.MultilineStringPropertyEditor;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;
import com.pelvonia.gui.property.editor.DatetimePropertyEditor;
import com.pelvonia.swing.table.NumberCellEditor;

import java.awt.Component;
import java.awt.Insets;
import java.util.Date;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.CellEditorListener;
import javax.swing.table.TableCellEditor;

/**
 * 변수 정의 탭의 기본값 셀.
 */
public class VariableCellEditor implements TableCellEditor
{
	private MultilineStringPropertyEditor STRING_EDITOR;
	private NumberCellEditor NUMBER_EDITOR;
	private DefaultCellEditor DEFAULT_EDITOR;
	private DefaultCellEditor BOOLEAN_EDITOR;
	private DatetimePropertyEditor DATETIME_EDITOR;

	/**
	 * Null until the first getTableCellEditorComponent call. While it is null, cancel does
	 * nothing, getCellEditorValue returns null and stopCellEditing returns true.
	 */
	private TableCellEditor _current;
	private Value.Type _currentType;

	public VariableCellEditor()
	{
		_current = null;
		_currentType = null;

		STRING_EDITOR = new MultilineStringPropertyEditor(null, AppConstants.APPLICATION_NAME);
		NUMBER_EDITOR = new NumberCellEditor();
		DEFAULT_EDITOR = new DefaultCellEditor(new JTextField());

		// The boolean choice is limited to the two items TRUE and FALSE, and any text-field editor
		// inside the combo gets zero margins.
		BOOLEAN_EDITOR = new DefaultCellEditor(new JComboBox());
		JComboBox combo = (JComboBox) BOOLEAN_EDITOR.getComponent();
		Component editor = combo.getEditor().getEditorComponent();
		if(editor instanceof JTextField)
			((JTextField) editor).setMargin(new Insets(0, 0, 0, 0));
		combo.addItem(Boolean.TRUE);
		combo.addItem(Boolean.FALSE);

		DATETIME_EDITOR = new DatetimePropertyEditor();
	}

	/**
	 * Every delegate is registered because the active one changes from cell to cell.
	 */
	public void addCellEditorListener(CellEditorListener l)
	{
		STRING_EDITOR.addCellEditorListener(l);
		NUMBER_EDITOR.addCellEditorListener(l);
		DEFAULT_EDITOR.addCellEditorListener(l);
		BOOLEAN_EDITOR.addCellEditorListener(l);
		DATETIME_EDITOR.addCellEditorListener(l);
	}

	public void removeCellEditorListener(CellEditorListener l)
	{
		STRING_EDITOR.removeCellEditorListener(l);
		NUMBER_EDITOR.removeCellEditorListener(l);
		DEFAULT_EDITOR.removeCellEditorListener(l);
		BOOLEAN_EDITOR.removeCellEditorListener(l);
		DATETIME_EDITOR.removeCellEditorListener(l);
	}

	public void cancelCellEditing()
	{
		if(_current != null)
			_current.cancelCellEditing();
	}

	public Object getCellEditorValue()
	{
		// 입력한 값을 타입에 맞춰 변환해서 리턴
		if(_current == null) return null;
		Object v = _current.getCellEditorValue();
		if(v == null) return null;
		Value result = null;

		switch(_currentType.getIndex())
		{
			case 1:  // boolean
			case 5:  // string
			case 7:  // binary
				// For boolean, string and binary, empty text means no default, so the method
				// returns null. Text that fails to convert also returns null.
				if(v.toString().length() > 0)
					try
					{
						result = new Value(_currentType, v.toString());
					}
					catch(ValueConvertException e)
					{
						result = null;
					}
				break;
			case 2:  // integer
				// Numeric results come from NUMBER_EDITOR's own accessors rather than from v,
				// which is used only for the null check.
				result = new Value(NUMBER_EDITOR.longValue());
				break;
			case 3:  // double
				result = new Value(NUMBER_EDITOR.doubleValue());
				break;
			case 4:  // decimal
				result = new Value(NUMBER_EDITOR.decimalValue());
				break;
			case 6:  // datetime
				// This relies on DATETIME_EDITOR returning a Date as its value.
				result = new Value((Date) v);
				break;
			default:
				break;
		}
		return result;
	}

	public boolean isCellEditable(EventObject anEvent)
	{
		// Whether editing starts is always decided by the plain text editor's rule; a
		// DefaultCellEditor over a JTextField needs two clicks by default.
		return DEFAULT_EDITOR.isCellEditable(anEvent);
	}

	public boolean shouldSelectCell(EventObject anEvent)
	{
		return true;
	}

	public boolean stopCellEditing()
	{
		return _current == null ? true : _current.stopCellEditing();
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		// The cell's value is the whole Variable, not its default. A null value picks the plain
		// text editor with an empty cell and leaves _currentType unchanged.
		Variable variable = (Variable) value;
		Object cellValue = null;
		if(variable == null)
		{
			_current = DEFAULT_EDITOR;
		}
		else
		{
			Value.Type valueType = variable.getType().toValueType();
			_currentType = valueType;
			if(variable.getDefaultValue() != null)
				cellValue = variable.getDefaultValue().getValue();

			switch(valueType.getIndex())
			{
				case 1:  // boolean
					_current = BOOLEAN_EDITOR;
					break;
				case 2:  // integer
					_current = NUMBER_EDITOR;
					// Integer input is restricted to whole numbers, while double and decimal input
					// allows a fraction.
					NUMBER_EDITOR.setAllowDouble(false);
					break;
				case 3:  // double
				case 4:  // decimal
					_current = NUMBER_EDITOR;
					NUMBER_EDITOR.setAllowDouble(true);
					break;
				case 5:  // multiline string editor
					_current = STRING_EDITOR;
					break;
				case 6:  // datetime
					_current = DATETIME_EDITOR;
					break;
				case 7:  // binary
					_current = DEFAULT_EDITOR;
					if(cellValue instanceof byte[])
						cellValue = new String((byte[])cellValue);
					break;
				default:
					break;
			}
		}
		return _current.getTableCellEditorComponent(table, cellValue, isSelected, row, column);
	}
}
