/*
 * Implements FieldValue with plain setters, so a caller fills in the field, its index and its
 * final value and then hands the object out as the read-only view. An index that was never set
 * reads as 0, and unset references read as null.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.flowlibrary2.stream.Field;
import com.pelvonia.asteria.value.Value;

public class FieldValueImpl implements FieldValue {
    private Field _field;

    private Value _value;
    
    private int _index;

    public void setField(Field field) {
        _field = field;
    }

    public Field getField() {
        return _field;
    }

    public void setFinalValue(Value value) {
        _value = value;
    }

    public Value getFinalValue() {
        return _value;
    }
    
    public void setFieldIndex(int index) {
        _index = index;
    }
    
    public int getFieldIndex() {
        return _index;
    }
}
