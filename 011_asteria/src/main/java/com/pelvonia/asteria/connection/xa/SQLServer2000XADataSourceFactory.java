package com.pelvonia.asteria.connection.xa;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.RDBConnectionEntry;

import java.util.Properties;

import javax.sql.XADataSource;

public class SQLServer2000XADataSourceFactory extends
    AbstractXADataSourceFactory {
  
  private static final String PREFIX = "jdbc:microsoft:sqlserver://";
  
  public SQLServer2000XADataSourceFactory() {
    super("com.microsoft.jdbcx.sqlserver.SQLServerDataSource");
  }
  
  @Override
  public XADataSource getXADataSource(ConnectionEntry entry)
      throws ConnectionException {
    
    RDBConnectionEntry re = (RDBConnectionEntry) entry;
    
    String url = re.getURL();
    
    if (url == null) {
      throw new ConnectionException(2008, url);
    }
    if (!url.startsWith(PREFIX)) {
      throw new ConnectionException(2008, url);
    }
    
    // parseURL receives only the host part and parameters, so its error messages carry the URL
    // without the prefix.
    url = url.substring(PREFIX.length());
    
    XADataSource ret = createXADataSource();
    URLInfo info = parseURL(url);
    Properties props = info.getProperties();
    if (props == null) {
      props = new PropertiesEx();
    }
    
    if (info.getServer() != null) {
      props.setProperty("ServerName", info.getServer());
    }
    
    // The port is 1433 unless the URL gives one, so this check skips only an explicit :0.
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
    // For example, host1:1500;x=y gives server host1, port 1500 and the properties parsed from
    // x=y, while host1 alone keeps port 1433.
    URLInfo ret = new URLInfo(null, null, 1433);
    
    int idx = url.indexOf(';');
    if (idx != -1) {
      String params = url.substring(idx + 1);
      url = url.substring(0, idx);
      ret.setProperties(new URLParameterParser(true).parse(params));
    }
    
    // The first ':' splits host from port, so everything after it must parse as an integer.
    idx = url.indexOf(':');
    if (idx != -1) {
      ret.setServer(url.substring(0, idx));
      try {
        ret.setPort(Integer.parseInt(url.substring(idx + 1)));
      } catch (NumberFormatException e) {
        // A non-numeric port such as host1:abc throws code 2008 carrying the stripped URL.
        throw new ConnectionException(2008, spec);
      }
    } else {
      ret.setServer(url);
    }
    
    return ret;
    
  }
  
}
