/*
 * Makes the inherited Serializable-based serializer handle ColumnInfo by returning that class from
 * getTargetClass.
 */
package com.pelvonia.asteria.connection.serializer;

import com.pelvonia.asteria.communication.serializer.SerializableSerializer;
import com.pelvonia.asteria.util.rdb.ColumnInfo;

public class ColumnInfoSerializer extends SerializableSerializer {

  protected Class getTargetClass() {
    return ColumnInfo.class;
  }
  
}
