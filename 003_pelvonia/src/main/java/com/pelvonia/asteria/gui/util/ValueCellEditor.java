/*
 * Edits table cells that hold Value objects by handing each edit to one of five delegate editors,
 * chosen from the value's type. getTableCellEditorComponent records the chosen editor and type.
 * getCellEditorValue, stopCellEditing and cancelCellEditing then act on that recorded pair, so it
 * must be called first for each edit. Listeners are attached to all delegates, so events reach
 * them whichever delegate is active.
 */
package com.pelvonia.asteria.gui.util;

import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;
import com.pelvonia.gui.property.editor.DatetimePropertyEditor;
import com.pelvonia.swing.table.NumberCellEditor;
import com.pelvonia.swing.table.TextDialogCellEditor;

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
 * 値全般を取り扱うためのTableCellEditor.
 *
 */
public class ValueCellEditor implements TableCellEditor  {

  /** テキスト用エディタ */
  private TextDialogCellEditor _stringEditor;

  /** 数値用エディタ */
  private NumberCellEditor _numberEditor;

  /** デフォルトエディタ */
  private DefaultCellEditor _defaultEditor;

  /** 真偽値用のエディタ */
  private DefaultCellEditor _booleanEditor;

  /**
   * Editor used for type index 6.
   */
  private DatetimePropertyEditor _datetimeEditor;

  /** 現在のエディタ */
  private TableCellEditor _current = null;

  /**
   * Type of the value being edited, or null when the cell value was null. getCellEditorValue uses
   * it to rebuild a Value.
   */
  private Value.Type _currentType = null;

  /**
   * コンストラクタ.
   */
  public ValueCellEditor() {
    super();
    _stringEditor = new TextDialogCellEditor(true);
    _numberEditor = new NumberCellEditor();
    _defaultEditor = new DefaultCellEditor(new JTextField());
    _booleanEditor = new DefaultCellEditor(new JComboBox());
    // The combo's editor gets a zero margin when it is a text field, and its only choices are TRUE
    // and FALSE.
    JComboBox combo = (JComboBox)_booleanEditor.getComponent();
    Component editor = combo.getEditor().getEditorComponent();
    if(editor instanceof JTextField) {
      ((JTextField)editor).setMargin(new Insets(0, 0, 0, 0));
    }
    combo.addItem(Boolean.TRUE);
    combo.addItem(Boolean.FALSE);

    _datetimeEditor = new DatetimePropertyEditor();
  }

  @Override
public void addCellEditorListener(CellEditorListener l) {
    _stringEditor.addCellEditorListener(l);
    _numberEditor.addCellEditorListener(l);
    _defaultEditor.addCellEditorListener(l);
    _booleanEditor.addCellEditorListener(l);
    _datetimeEditor.addCellEditorListener(l);
  }

  @Override
public void removeCellEditorListener(CellEditorListener l) {
    _stringEditor.removeCellEditorListener(l);
    _numberEditor.removeCellEditorListener(l);
    _defaultEditor.removeCellEditorListener(l);
    _booleanEditor.removeCellEditorListener(l);
    _datetimeEditor.removeCellEditorListener(l);
  }

  @Override
public void cancelCellEditing() {
    if(_current != null) {
      _current.cancelCellEditing();
    }
  }

  /**
   * セルエディタの値を取得します.
   * @return 編集した結果。ただし無効な値(nullなど)ならnull
   */
  @Override
public Object getCellEditorValue() {
    // Returns null when the cell value was null or no edit has started.
    if(_current == null || _currentType == null) return null;

    Object o = _current.getCellEditorValue();
    if(o == null) {
      return null;
    }

    Value v = null;
    // Indexes 1, 5 and 7 rebuild the Value from the editor's text through the type's own
    // conversion, turning a conversion failure into null. The numeric types read the typed value
    // from _numberEditor instead of from o. Datetime expects the editor to return a Date.
    switch(_currentType.getIndex()) {
    case 1: // boolean
    case 5: // string
    case 7:
      try {
        v = new Value(_currentType, o.toString());
      }
      catch (ValueConvertException e) {
        v = null;
      }
      break;
    case 2: // long
      v = new Value(_numberEditor.longValue());
      break;
    case 3: // double
      v = new Value(_numberEditor.doubleValue());
      break;
    case 4: // decimal
      v = new Value(_numberEditor.decimalValue());
      break;
    case 6: // datetime
      v = new Value((Date)o);
      break;
    default:
    }
    return v;
  }

  @Override
public boolean isCellEditable(EventObject anEvent) {
    // When editing starts is left to the text-field DefaultCellEditor, which by default asks for a
    // double click, whichever delegate is chosen afterwards.
    return _defaultEditor.isCellEditable(anEvent);
  }

  @Override
public boolean shouldSelectCell(EventObject anEvent) {
    return true;
  }

  @Override
public boolean stopCellEditing() {
    return (_current == null) ? true : _current.stopCellEditing();
  }

  @Override
public Component getTableCellEditorComponent(JTable table, Object value,
      boolean isSelected, int row, int column)
  {
    // Cells must hold a Value or null; anything else fails the cast.
    Value v = (Value)value;
    if(v == null) {
      _current = _defaultEditor;
      _currentType = null;
    }
    else {
      Value.Type vt = v.getType();
      _currentType = vt;
      // Long and double/decimal share _numberEditor, so setAllowDouble is set again on every call.
      // An index outside 1 to 7 leaves _current as the previous call chose it.
      switch(vt.getIndex()) {
      case 1: // boolean
        _current = _booleanEditor;
        break;
      case 2: // long
        _current = _numberEditor;
        _numberEditor.setAllowDouble(false);
        break;
      case 3: // double
      case 4: // decimal
        _current = _numberEditor;
        _numberEditor.setAllowDouble(true);
        break;
      case 5: // string
        _current = _stringEditor;
        break;
      case 6: // datetime
        _current = _datetimeEditor;
        break;
      case 7:
        _current = _defaultEditor;
        break;
      default:
      }
    }

    return _current.getTableCellEditorComponent(table, v,
        isSelected, row, column);
  }
}
