/*
 * Ties the inherited SerializableSerializer to ColumnInfo by returning it as the target class;
 * everything else is inherited unchanged.
 */
package com.pelvonia.asteria.connection.serializer;

import com.pelvonia.asteria.communication.serializer.SerializableSerializer;
import com.pelvonia.asteria.util.rdb.ColumnInfo;

public class ColumnInfoSerializer extends SerializableSerializer {
    @Override
    protected Class getTargetClass() {
        return ColumnInfo.class;
    }
}
