/*
 * Extends the component mapping with a stream field, that field's index and the index of its
 * stream, each set and read through paired accessors.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.flowlibrary2.stream.Field;

interface FieldMapping extends ComponentMapping {

    public void setFieldIndex(int fidx);

    public int getFieldIndex();

    public void setField(Field f);
    
    public Field getField();

    public void setStreamIndex(int sidx);

    public int getStreamIndex();

}
