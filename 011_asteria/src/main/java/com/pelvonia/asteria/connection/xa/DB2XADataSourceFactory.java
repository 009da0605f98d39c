/*
 * Builds an XA data source for a DB2 connection entry by turning its JDBC URL into data source
 * properties. getXADataSource strips one of two accepted prefixes and passes the rest to parseURL.
 * It then adds database, server, port and credentials to any properties parsed from the URL, and
 * applyProperties sets them on the created instance. A null URL, an unknown prefix or a
 * non-numeric port raises ConnectionException with code 2008.
 */
package com.pelvonia.asteria.connection.xa;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.RDBConnectionEntry;

import java.util.Properties;

import javax.sql.XADataSource;

public class DB2XADataSourceFactory extends AbstractXADataSourceFactory {
  
  private static final String PREFIX1 = "jdbc:db2:";
  private static final String PREFIX2 = "jdbc:db2j:net:";
  
  public DB2XADataSourceFactory() {
    super("com.ibm.db2.jcc.DB2XADataSource");
  }
  
  @Override
  public XADataSource getXADataSource(ConnectionEntry entry)
      throws ConnectionException {
    
    RDBConnectionEntry re = (RDBConnectionEntry) entry;
    
    String url = re.getURL();
    if (url == null) {
      throw new ConnectionException(2008, url);
    }
    
    // Only these two prefixes are accepted. Any other URL fails before a data source is created.
    if (url.startsWith(PREFIX1)) {
      url = url.substring(PREFIX1.length());
    } else if (url.startsWith(PREFIX2)) {
      url = url.substring(PREFIX2.length());
    } else {
      throw new ConnectionException(2008, url);
    }
    
    XADataSource ret = createXADataSource();
    URLInfo info = parseURL(url);
    Properties props = info.getProperties();
    // Properties exist only when the URL had parameters after ';'. Otherwise a fresh PropertiesEx
    // collects the settings.
    if (props == null) {
      props = new PropertiesEx();
    }
    
    props.setProperty("DatabaseName", info.getDatabase());
    if (info.getServer() != null) {
      props.setProperty("ServerName", info.getServer());
    }
    
    // Port 0 is parseURL's default and means the URL gave no port, so PortNumber is left unset.
    if (info.getPort() != 0) {
      props.setProperty("PortNumber", Integer.toString(info.getPort()));
    }
    
    props.setProperty("User", re.getUserName());
    props.setProperty("Password", re.getPassword());
    
    applyProperties(ret, props);
    
    return ret;
    
  }
  
  private URLInfo parseURL(String spec) throws ConnectionException {
    
    String url = spec;
    URLInfo ret = new URLInfo(null, null, 0);
    
    // Everything after the first ';' is parsed as parameters and cut off before the host part is
    // read.
    int idx = url.indexOf(';');
    if (idx != -1) {
      String params = url.substring(idx + 1);
      url = url.substring(0, idx);
      ret.setProperties(new URLParameterParser(true).parse(params));
    }
    
    // For example, //db1:50000/SAMPLE gives database SAMPLE, server db1 and port 50000. A URL
    // without '//', such as SAMPLE, is taken entirely as the database name, which leaves server
    // null and port 0.
    if (url.startsWith("//")) {
      url = url.substring(2);
      idx = url.indexOf('/');
      if (idx != -1) {
        ret.setDatabase(url.substring(idx + 1));
        url = url.substring(0, idx);
      }
      idx = url.indexOf(':');
      if (idx != -1) {
        ret.setServer(url.substring(0, idx));
        try {
          ret.setPort(Integer.parseInt(url.substring(idx + 1)));
        } catch (NumberFormatException e) {
          throw new ConnectionException(2008, spec);
        }
      } else {
        ret.setServer(url);
      }
      
    } else {
      ret.setDatabase(url);
    }
    
    return ret;
    
  }
  
}
