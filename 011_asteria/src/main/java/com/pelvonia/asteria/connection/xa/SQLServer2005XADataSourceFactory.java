package com.pelvonia.asteria.connection.xa;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.RDBConnectionEntry;

import java.util.Properties;

import javax.sql.XADataSource;

public class SQLServer2005XADataSourceFactory extends
    AbstractXADataSourceFactory {
  
  private static final String PREFIX = "jdbc:sqlserver://";
  
  public SQLServer2005XADataSourceFactory() {
    super("com.microsoft.sqlserver.jdbc.SQLServerXADataSource");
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
    
    // Only the host part and its parameters reach parseURL.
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
    
    // The port defaults to 1433, so PortNumber is omitted only when the URL states :0.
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
    // For example, srv:1444;a=b gives server srv, port 1444 and the properties parsed from a=b,
    // while srv alone keeps port 1433.
    URLInfo ret = new URLInfo(null, null, 1433);
    
    int idx = url.indexOf(';');
    if (idx != -1) {
      String params = url.substring(idx + 1);
      url = url.substring(0, idx);
      ret.setProperties(new URLParameterParser(true).parse(params));
    }
    
    // The first ':' after the parameters are removed separates server from port.
    idx = url.indexOf(':');
    if (idx != -1) {
      ret.setServer(url.substring(0, idx));
      try {
        ret.setPort(Integer.parseInt(url.substring(idx + 1)));
      } catch (NumberFormatException e) {
        // For example, srv:abc fails here with code 2008 and the stripped URL.
        throw new ConnectionException(2008, spec);
      }
    } else {
      ret.setServer(url);
    }
    
    return ret;
    
  }
  
}
