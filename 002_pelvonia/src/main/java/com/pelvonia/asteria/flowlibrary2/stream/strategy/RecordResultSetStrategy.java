/*
 * Package-local subclass of RecordResultSet whose two constructors pass the field definition, the
 * ResultSet and, in the second, the nvarchar support flag straight to the superclass.
 */
package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.RecordResultSet;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;

import java.sql.ResultSet;

class RecordResultSetStrategy extends RecordResultSet {

  protected RecordResultSetStrategy(FieldDefinition fd, ResultSet rs) throws StreamException {
    super(fd, rs);
  }

  protected RecordResultSetStrategy(FieldDefinition fd, ResultSet rs, boolean supportNvarchar) throws StreamException {
    super(fd, rs, supportNvarchar);
  }
}
