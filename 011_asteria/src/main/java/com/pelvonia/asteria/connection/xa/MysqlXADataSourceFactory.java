/*
 * Creates a MySQL XA data source by passing the entry's URL, user name and password unchanged as
 * the URL, User and Password properties to applyProperties. No URL parsing takes place, so this
 * factory raises no URL format error of its own.
 */
package com.pelvonia.asteria.connection.xa;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.RDBConnectionEntry;

import java.util.Properties;

import javax.sql.XADataSource;

public class MysqlXADataSourceFactory extends AbstractXADataSourceFactory {
  
  public MysqlXADataSourceFactory() {
    super("com.mysql.jdbc.jdbc2.optional.MysqlXADataSource");
  }
  
  @Override
  public XADataSource getXADataSource(ConnectionEntry entry)
      throws ConnectionException {
    
    RDBConnectionEntry re = (RDBConnectionEntry) entry;
    
    XADataSource ret = createXADataSource();
    Properties props = new PropertiesEx();
    props.setProperty("URL", re.getURL());
    props.setProperty("User", re.getUserName());
    props.setProperty("Password", re.getPassword());
    
    applyProperties(ret, props);
    return ret;
  }
  
}
