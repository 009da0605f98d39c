/*
 * Table cell editor that picks one of five editors for each MappingExpandItem by its value type
 * index and turns the edited result back into a Value. getTableCellEditorComponent stores the
 * chosen editor and type in _current and _currentType, and the other methods delegate to that
 * editor, so getCellEditorValue, stopCellEditing and cancelCellEditing act on the cell prepared
 * most recently. Listeners are added to all five editors so events arrive whichever editor is
 * active.
 */
package com.pelvonia.asteria.flowbuilder2.execute;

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

@SuppressWarnings("serial")
public class MappingCellEditor implements TableCellEditor {

	private MultilineStringPropertyEditor STRING_EDITOR;
	private NumberCellEditor NUMBER_EDITOR;
	private DefaultCellEditor DEFAULT_EDITOR;
	private DefaultCellEditor BOOLEAN_EDITOR;
	private DatetimePropertyEditor DATETIME_EDITOR;

	/**
	 * Both are set again for each cell; _currentType stays null for a null item or one without a
	 * value type.
	 */
	private TableCellEditor _current = null;
	private Value.Type _currentType = null;

	public MappingCellEditor() {
		STRING_EDITOR = new MultilineStringPropertyEditor( null, AppConstants.APPLICATION_NAME );
		NUMBER_EDITOR = new NumberCellEditor();
		DEFAULT_EDITOR = new DefaultCellEditor( new JTextField() );
		// The boolean editor is a combo box that offers only TRUE and FALSE.
		BOOLEAN_EDITOR = new DefaultCellEditor( new JComboBox() );
		JComboBox combo = (JComboBox) BOOLEAN_EDITOR.getComponent();
		Component editor = combo.getEditor().getEditorComponent();
		if( editor instanceof JTextField ) {
			//marginを0にして左にずれている空白を調整
			( (JTextField) editor ).setMargin( new Insets( 0, 0, 0, 0 ) );
		}
		combo.addItem( Boolean.TRUE );
		combo.addItem( Boolean.FALSE );
		DATETIME_EDITOR = new DatetimePropertyEditor();
	}

	public void addCellEditorListener( CellEditorListener l ) {
		STRING_EDITOR.addCellEditorListener( l );
		NUMBER_EDITOR.addCellEditorListener( l );
		DEFAULT_EDITOR.addCellEditorListener( l );
		BOOLEAN_EDITOR.addCellEditorListener( l );
		DATETIME_EDITOR.addCellEditorListener( l );
	}

	public void removeCellEditorListener( CellEditorListener l ) {
		STRING_EDITOR.removeCellEditorListener( l );
		NUMBER_EDITOR.removeCellEditorListener( l );
		DEFAULT_EDITOR.removeCellEditorListener( l );
		BOOLEAN_EDITOR.removeCellEditorListener( l );
		DATETIME_EDITOR.removeCellEditorListener( l );
	}

	public void cancelCellEditing() {
		if( _current != null ) {
			_current.cancelCellEditing();
		}
	}

	public Object getCellEditorValue() {
		// No editor prepared yet, or an editor value of null, gives null.
		if( _current == null ) {
			return null;
		}
		Object o = _current.getCellEditorValue();
		if( o == null ) {
			return null;
		}
		// A cell without a value type was edited in the text field, so its text is a string.
		if( _currentType == null ) {
			return new Value( o.toString() );
		}
		Value v = null;
		// value type index: parsed from text, or taken from the number / date editor
		switch( _currentType.getIndex() ) {
			case 1:
			case 5:
			case 7:
				// Types 1, 5 and 7 are parsed from the editor's text; empty text or a
				// ValueConvertException gives null instead of a Value.
				if( o.toString().length() > 0 ) {
					try {
						v = new Value( _currentType, o.toString() );
					} catch( ValueConvertException e ) {
						v = null;
					}
				}
				break;
			case 2:
				// o は StringでくるがNumberCellEditorで保持している値で
				// Better
				v = new Value( NUMBER_EDITOR.longValue() );
				break;
			// Like type 2, types 3 and 4 take the number editor's own value, as a double or a
			// decimal, instead of o.
			case 3:
				v = new Value( NUMBER_EDITOR.doubleValue() );
				break;
			case 4:
				v = new Value( NUMBER_EDITOR.decimalValue() );
				break;
			// Type 6 expects the datetime editor to hand back a Date; any type index not listed
			// yields null.
			case 6:
				v = new Value( (Date) o );
				break;
			default:
				break;
		}
		return v;
	}

	/**
	 * Every cell follows the text field editor's rule for starting an edit, whatever its value
	 * type; for a JTextField, DefaultCellEditor starts on a double click for mouse events.
	 */
	public boolean isCellEditable( EventObject anEvent ) {
		return DEFAULT_EDITOR.isCellEditable( anEvent );
	}

	public boolean shouldSelectCell( EventObject anEvent ) {
		return true;
	}

	public boolean stopCellEditing() {
		return ( _current == null ? true : _current.stopCellEditing() );
	}

	/**
	 * A null item gives the text field a null value; an item without a value type returns early,
	 * also with a null value, so the field opens empty.
	 */
	public Component getTableCellEditorComponent( JTable table, Object value, boolean isSelected, int row, int column ) {
		MappingExpandItem f = (MappingExpandItem) value;
		Object v = null;
		_currentType = null;

		// A null item or a null type falls back to the text field editor. In both cases
		// _currentType is cleared.
		if( f == null ) {
			_current = DEFAULT_EDITOR;
		} else {
			Value.Type vt = f.getValueType();
			if( vt == null ) {
				_current = DEFAULT_EDITOR;
				return _current.getTableCellEditorComponent( table, v, isSelected, row, column );
			}
			_currentType = vt;
			v = f.getValue();
			// choose the editor by value type index
			switch( vt.getIndex() ) {
				case 5:
					_current = STRING_EDITOR;
					break;
				case 7:
					_current = DEFAULT_EDITOR;
					// Type 7 byte arrays are shown as text decoded with the platform default
					// charset.
					if( v instanceof byte[] ) {
						v = new String( (byte[]) v );
					}
					break;
				case 1:
					_current = BOOLEAN_EDITOR;
					break;
				case 6:
					_current = DATETIME_EDITOR;
					break;
				case 2:
					_current = NUMBER_EDITOR;
					// The number editor is shared, so allowDouble is set on every call: off for
					// type 2, on for types 3 and 4.
					NUMBER_EDITOR.setAllowDouble( false );
					break;
				case 3:
					_current = NUMBER_EDITOR;
					NUMBER_EDITOR.setAllowDouble( true );
					break;
				case 4:
					_current = NUMBER_EDITOR;
					NUMBER_EDITOR.setAllowDouble( true );
					break;
				default:
					break;
			}
		}
		return _current.getTableCellEditorComponent( table, v, isSelected, row, column );
	}

}
