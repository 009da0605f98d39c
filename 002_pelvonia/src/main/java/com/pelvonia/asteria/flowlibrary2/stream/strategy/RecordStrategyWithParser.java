/*
 * Base for strategies that parse unparsed content into records on demand, keeping only the current
 * record. Subclasses supply doInitialize, which prepares parsing state, and parseNext(skip), which
 * discards skip records and returns the next one or null at the end. configure must be called
 * before initialize, and initialize resets the position and parses record 0. Parsing only moves
 * forward, so first and absolute re-run initialize to move backwards.
 */
package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.flowlibrary2.stream.Field;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.flowlibrary2.stream.StreamContent;
import com.pelvonia.asteria.flowlibrary2.stream.StreamContentUnparsed;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamProperties;
import com.pelvonia.asteria.value.ImmutableValue;
import com.pelvonia.asteria.value.Value;

public abstract class RecordStrategyWithParser implements IRecordStrategy {

  protected int _index = -1;
  protected StreamProperties _streamProperties;
  protected StreamContentUnparsed _content = null;
  private Value[] _currentRecord = null;

  @Override
  public void configure(StreamContent streamContent, StreamProperties properties) {
    _content = (StreamContentUnparsed) streamContent;
    _streamProperties = properties;
  }

  @Override
  public void initialize() throws StreamException {
    // Reset to -1 so that the increment after parsing the first record leaves the index at 0.
    _index = -1;
    doInitialize();
    _currentRecord = parseNext(0);
    _index++;
  }

  @Override
  public Value getValue(int idx) throws StreamException {
    if (_currentRecord == null) {
      return null;
    }
    // The index must fit both the field definition and the parsed record, because the two lengths
    // can differ.
    if (idx < 0 || idx >= _streamProperties.getFieldDef().getFieldCount()
        || idx >= _currentRecord.length) {
      return null;
    }
    Value v = _currentRecord[idx];
    if (v != null) {
      return v;
    }
    Field f = _streamProperties.getFieldDef().getField(idx);
    // A null slot is returned as the immutable null value of the field's declared type, never as a
    // Java null.
    return ImmutableValue.getNullValue(FieldType.toValueType(f.getType()));
  }

  @Override
  public boolean first() throws StreamException {
    if (_index != 0) {
      initialize();
    }
    return (_currentRecord != null);
  }

  @Override
  public boolean next() throws StreamException {
    _currentRecord = parseNext(0);
    _index++;
    return (_currentRecord != null);
  }

  @Override
  public boolean absolute(int row) throws StreamException {
    if (row == _index) {
      return true;
    }
    if (row < 0) {
      return false;
    }
    if (row < _index) {
      initialize();
    }
    // Row 0 is already current after initialize, so no further parsing is needed.
    if (row > 0) {
      // Skips the records between the current one and the target; for example, with _index at 2
      // and row 5, parseNext(2) discards records 3 and 4 and returns record 5.
      _currentRecord = parseNext(row - _index - 1);
      _index = row;
    }
    return (_currentRecord != null);
  }

  @Override
  public int getRowIndex() throws StreamException {
    return _index;
  }

  @Override
  public FieldDefinition getFieldDefinition() {
    return _streamProperties.getFieldDef();
  }

  protected abstract void doInitialize() throws StreamException;

  protected abstract Value[] parseNext(int skip) throws StreamException;
}
