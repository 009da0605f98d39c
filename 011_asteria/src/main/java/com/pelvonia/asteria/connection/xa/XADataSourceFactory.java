/*
 * Contract for building a vendor-specific XADataSource from a connection entry.
 * XADataSourceManager chooses an implementation by the entry's driver name.
 */
package com.pelvonia.asteria.connection.xa;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.ConnectionException;

import javax.sql.XADataSource;

public interface XADataSourceFactory {
  
  XADataSource getXADataSource(ConnectionEntry entry)
      throws ConnectionException;
  
}
