/*
 * Creates an Oracle XA data source by passing the entry's URL and credentials to applyProperties
 * as URL, User and Password properties.
 */
package com.pelvonia.asteria.connection.xa;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.RDBConnectionEntry;

import java.util.Properties;

import javax.sql.XADataSource;

public class OracleXADataSourceFactory extends AbstractXADataSourceFactory {
  
  public OracleXADataSourceFactory() {
    super("oracle.jdbc.xa.client.OracleXADataSource");
    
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
    
    // Native XA is switched on only for OCI URLs. For those, the text after the first '@' becomes
    // TNSEntryName, so jdbc:oracle:oci8:@ORCL gives ORCL. Other URL forms skip this block.
    if (re.getURL() != null && re.getURL().startsWith("jdbc:oracle:oci8:")) {
      props.setProperty("NativeXA", "true");
      int idx = re.getURL().indexOf('@');
      if (idx != -1) {
        props.setProperty("TNSEntryName", re.getURL().substring(idx + 1));
      }
    }
    
    applyProperties(ret, props);
    return ret;
  }
  
}
