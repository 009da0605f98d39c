package com.pelvonia.asteria.sqlbuilder.ui;

import com.pelvonia.asteria.sqlbuilder.resource.Resource;
import com.pelvonia.asteria.util.rdb.ColumnInfo;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;
import com.pelvonia.gui.property.editor.DatetimePropertyEditor;
import com.pelvonia.swing.table.NumberCellEditor;
import com.pelvonia.swing.table.TextDialogCellEditor;

import java.awt.Component;
import java.util.Date;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.CellEditorListener;
import javax.swing.table.TableCellEditor;

/**
 * 값에 대한 셀 에디터.
 */
public class ValueCellEditor implements TableCellEditor {

	/* 문자열 셀 에디터. */
	private TextDialogCellEditor STRING_EDITOR;

	/* 숫자 셀 에디터. */
	private NumberCellEditor NUMBER_EDITOR;

	/* 기본 에디터. */
	private DefaultCellEditor DEFAULT_EDITOR;

	/* 부울 에디터. */
	private DefaultCellEditor BOOLEAN_EDITOR;

	/* 날짜/시간 에디터. */
	private DatetimePropertyEditor DATETIME_EDITOR;
	
	/* 현재 실제 셀 에디터. */
	private TableCellEditor _current = null;
	/**
	 * Set together with _current in getTableCellEditorComponent; getCellEditorValue depends on
	 * this being non-null whenever _current is.
	 */
	private Value.Type _currentType = null;

	/**
	 * 생성자.
	 */
	public ValueCellEditor(){
		/* 각 에디터를 초기화한다. */
		STRING_EDITOR = new TextDialogCellEditor(null, 
				Resource.getString("ParamEditor.DIALOG_TITLE"), true);
		NUMBER_EDITOR = new NumberCellEditor();
		DEFAULT_EDITOR = new DefaultCellEditor(new JTextField());

		/* 부울형. */
		BOOLEAN_EDITOR = new DefaultCellEditor(new JComboBox());
		// The combo offers only TRUE and FALSE, with no empty entry.
		JComboBox combo = (JComboBox)BOOLEAN_EDITOR.getComponent();
		combo.addItem(Boolean.TRUE);
		combo.addItem(Boolean.FALSE);

		/* 날짜/시간 컨트롤. */
		DATETIME_EDITOR = new DatetimePropertyEditor();
	}
	
	/**  
	 * @see TableCellEditor#addCellEditorListener(CellEditorListener)  
	 */
	public void addCellEditorListener(CellEditorListener l) {
		// Listeners go on every delegate because the active one is chosen anew for each cell, so
		// the table hears the stop or cancel from whichever one is in use.
		STRING_EDITOR.addCellEditorListener(l);
		NUMBER_EDITOR.addCellEditorListener(l);
		DEFAULT_EDITOR.addCellEditorListener(l);
		BOOLEAN_EDITOR.addCellEditorListener(l);
		DATETIME_EDITOR.addCellEditorListener(l);
	}

	/**  
	 * @see TableCellEditor#removeCellEditorListener(CellEditorListener)  
	 */
	public void removeCellEditorListener(CellEditorListener l) {
		STRING_EDITOR.removeCellEditorListener(l);
		NUMBER_EDITOR.removeCellEditorListener(l);
		DEFAULT_EDITOR.removeCellEditorListener(l);
		BOOLEAN_EDITOR.removeCellEditorListener(l);
		DATETIME_EDITOR.removeCellEditorListener(l);
	}
		
	/**
	 * @see TableCellEditor#cancelCellEditing()
	 */
	public void cancelCellEditing() {
		if(_current != null) {
			_current.cancelCellEditing();
		}
	}

	/**
	 * @see TableCellEditor#getCellEditorValue()
	 */
	public Object getCellEditorValue() {
		// If editing has not started yet, there is nothing to return.
		if(_current == null) {
			return null;
		}

		/* 값을 읽는다. */
		Object o = _current.getCellEditorValue();
		if(o == null) {
			return null;
		}
		
		Value v = null;
		// Boolean, String and index 7 are rebuilt from the editor's text. Empty text, or text that
		// cannot be converted to the current type, yields null.
		switch(_currentType.getIndex()){
			case 1:	/* Boolean */
			case 5:	/* String */
			case 7:
				/* 현재 타입으로 문자열을 convert한다. */
				if(o.toString().length() > 0) {
					try {
						v = new Value(_currentType, o.toString());
					}catch(ValueConvertException e) {
						v = null;
					}
				}
				break;
			case 2:	/* Long */
				// Numbers are read back from NUMBER_EDITOR itself; o is used only for the null
				// check above.
				v = new Value(NUMBER_EDITOR.longValue());
				break;
			case 3:	/* Double */
				v = new Value(NUMBER_EDITOR.doubleValue());
				break;
			case 4:	/* BigDecimal */
				v = new Value(NUMBER_EDITOR.decimalValue());
				break;
			case 6:	/* Date */
				/* DATETIME_EDITOR는 java.util.Date를 반환한다. */
				v = new Value((Date)o);
				// For an index outside 1 to 7, v stays null.
				break;
				
		}

		/* 리턴 값을 만들어낸다. */
		return v;
	}

	/**
	 * @see TableCellEditor#isCellEditable(EventObject)
	 */
	public boolean isCellEditable(EventObject anEvent) {
		// When editing may start is decided by the text-field editor for every type. For mouse
		// events, a DefaultCellEditor built on a JTextField needs two clicks.
		return DEFAULT_EDITOR.isCellEditable(anEvent);
	}	

	/**
	 * @see TableCellEditor#shouldSelectCell(EventObject)
	 */
	public boolean shouldSelectCell(EventObject anEvent) {
		return true;
	}

	/**
	 * @see TableCellEditor#stopCellEditing()
	 */
	public boolean stopCellEditing() {
		/* 현재 에디터가 아직 활성화되지 않았다면 바로 커밋한다. */
		return _current == null ? true : _current.stopCellEditing();
	}
		
	/**
	 * @see TableCellEditor#getTableCellEditorComponent(JTable, Object, boolean, int, int)
	 */
	public Component getTableCellEditorComponent(JTable table, 
			Object value, boolean isSelected, int row, int column) {
		// For a null cell value, the type comes from the SQL type shown in column 1 of the same
		// row.
		Value v = (Value)value;

		/* null인 경우는 기본 타입을 생성한다. */
		if(v == null) {
			v = new Value(getDefaultValueType(table, row, column));
		}

		Value.Type vt = v.getType();
		
		/* 실제 사용할 셀 에디터를 고른다. */
		_currentType = vt;
		switch(vt.getIndex()){
			case 1:	/* Boolean */
				_current = BOOLEAN_EDITOR;
				break;
			case 2:	/* Long(자연수) */
				_current = NUMBER_EDITOR;
				// The Long and Double/BigDecimal cases share NUMBER_EDITOR, so allowDouble must be
				// set again on every call.
				NUMBER_EDITOR.setAllowDouble(false);
				break;
			case 3:	/* Double */
			case 4:	/* BigDecimal */
				_current = NUMBER_EDITOR;
				NUMBER_EDITOR.setAllowDouble(true);
				break;
			case 5:	/* String */
				_current = STRING_EDITOR;
				break;
			case 6:	/* Java Date */
				_current = DATETIME_EDITOR;
				break;
			case 7:
				/* 일단 기본 형식을 적용한다. */
				_current = DEFAULT_EDITOR;
				break;
		}
		/* 선택한 에디터로부터 컴포넌트를 가져온다. */
		return _current.getTableCellEditorComponent(table, 
			v.getValue(), isSelected, row, column);
	}
	
	/**
	 * 기본 값 형식을 얻는다.
	 */
	protected Value.Type getDefaultValueType(JTable table, int row, int column) {
		// Reads the display text written by TestParamModel and converts it back into an SQL type
		// code.
		String s = (String)table.getValueAt(row, 1);
		int type = ColumnInfo.strToSQLType(s);
		
		/* SQL 타입에 대응하는 값 타입을 얻는다. */
		Value.Type ret  = ColumnInfo.sqlTypeToValueType(type);

		/* 알 수 없다면 스트링 타입으로 간주한다. */
		if(ret == null) {
			// An SQL type with no matching value type is edited as a String.
			ret = Value.TYPE_STRING;
		}

		return ret;
	}
}
