/*
 * Read-only view of a stream field, its index and the final value computed for it.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.flowlibrary2.stream.Field;
import com.pelvonia.asteria.value.Value;

public interface FieldValue {

    public Field getField();

    public Value getFinalValue();
    
    public int getFieldIndex();
}
