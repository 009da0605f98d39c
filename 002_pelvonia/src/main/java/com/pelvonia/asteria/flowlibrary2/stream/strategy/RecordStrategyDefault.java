/*
 * Serves rows from an in-memory list of Value arrays through a cursor that first, next and
 * absolute move and getValue reads. configure must run first, taking the list from a
 * StreamContentTransientList and the field definition from the properties. getValue returns null
 * past the last row, for an index outside the definition or beyond the row's array, and turns a
 * null slot into the typed null for that field.
 */
package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.flowlibrary2.stream.Field;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.flowlibrary2.stream.StreamContent;
import com.pelvonia.asteria.flowlibrary2.stream.StreamContentTransientList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamProperties;
import com.pelvonia.asteria.value.ImmutableValue;
import com.pelvonia.asteria.value.Value;

import java.util.List;

public class RecordStrategyDefault implements IRecordStrategy {
  private FieldDefinition _fieldDef;  //フィールド定義情報
  private int _index = 0;
  private List<Value[]> _list = null;

  @Override
  public void configure(StreamContent streamContent, StreamProperties properties) {
    _list = ((StreamContentTransientList)streamContent).getList();
    _fieldDef = properties.getFieldDef();
  }

  @Override
  public void initialize() {
  }

  @Override
  public Value getValue(int idx) throws StreamException {
    if(_index >= _list.size()) {
      return null;
    } else if(idx < 0 || idx >= _fieldDef.getFieldCount()) {
      return null;
    }

    Value[] values = _list.get(_index);
    if(values.length <= idx) {
      // フィールドを誰も設定していない場合
      return null;
    }
    Value v = values[idx];
    if(v != null) {
      return v;
    }

    // NULLとして格納された場合
    Field f = _fieldDef.getField(idx);
    return ImmutableValue.getNullValue(FieldType.toValueType(f.getType()));
  }

  @Override
  public boolean first() throws StreamException {
    // An empty list leaves the index as it was.
    if(_list.size() == 0) {
      return false;
    }
    _index = 0;

    return true;
  }

  @Override
  public boolean next() throws StreamException {
    // next advances even past the end; after it returns false, getValue returns null until first
    // or absolute moves back.
    _index ++;
    return _index < _list.size();
  }

  @Override
  public boolean absolute(int row) throws StreamException {
    if(row < 0) {
      return false;
    }
    _index = row;

    return _index < _list.size();
  }

  @Override
  public int getRowIndex() throws StreamException {
    return _index;
  }

  @Override
  public FieldDefinition getFieldDefinition() {
    return _fieldDef;
  }

} //RecordStrategyDefault(public class)
