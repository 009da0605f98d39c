/*
 * Builds a PostgreSQL XA data source by parsing a jdbc:postgresql: URL into server, database and
 * port, then adding credentials and any ';' parameters before applyProperties. Because parseURL
 * starts from localhost, postgres and 5432, these three properties are set even when the URL omits
 * them.
 */
package com.pelvonia.asteria.connection.xa;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.RDBConnectionEntry;

import java.util.Properties;

import javax.sql.XADataSource;

public class PGXADataSourceFactory extends AbstractXADataSourceFactory {
  
  private static final String PREFIX = "jdbc:postgresql:";
  
  public PGXADataSourceFactory() {
    super("org.postgresql.xa.PGXADataSource");
    
  }
  
  @Override
  public XADataSource getXADataSource(ConnectionEntry entry)
      throws ConnectionException {
    
    RDBConnectionEntry re = (RDBConnectionEntry) entry;
    
    String url = re.getURL();
    // A null URL, or one without the PostgreSQL prefix, is rejected with code 2008 before any data
    // source is created.
    if (url == null) {
      throw new ConnectionException(2008, url);
    }
    
    if (!url.startsWith(PREFIX)) {
      throw new ConnectionException(2008, url);
    }
    
    XADataSource ret = createXADataSource();
    URLInfo info = parseURL(url);
    Properties props = info.getProperties();
    if (props == null) {
      props = new PropertiesEx();
    }
    
    props.setProperty("ServerName", info.getServer());
    props.setProperty("DatabaseName", info.getDatabase());
    props.setProperty("PortNumber", Integer.toString(info.getPort()));
    props.setProperty("User", re.getUserName());
    props.setProperty("Password", re.getPassword());
    
    applyProperties(ret, props);
    return ret;
  }
  
  private URLInfo parseURL(String spec) throws ConnectionException {
    
    // These defaults stay in place for whatever part the URL leaves out.
    URLInfo ret = new URLInfo("localhost", "postgres", 5432);
    String url = spec.substring(PREFIX.length());
    int idx = url.indexOf(';');
    
    if (idx != -1) {
      String params = url.substring(idx + 1);
      url = url.substring(0, idx);
      ret.setProperties(new URLParameterParser(true).parse(params));
    }
    
    if (url.startsWith("//")) {
      url = url.substring(2);
      idx = url.indexOf('/');
      
      // With no '/' after the host, the database falls back to postgres.
      if (idx == -1) {
        ret.setDatabase("postgres");
      } else {
        ret.setDatabase(url.substring(idx + 1));
        url = url.substring(0, idx);
      }
      
      // For example, //pg1:5433/app gives server pg1, port 5433 and database app, while //pg1
      // keeps port 5432 and database postgres.
      idx = url.indexOf(':');
      if (idx != -1) {
        ret.setServer(url.substring(0, idx));
        try {
          ret.setPort(Integer.parseInt(url.substring(idx + 1)));
        } catch (NumberFormatException e) {
          // A non-numeric port such as //pg1:x/app throws code 2008 carrying the full URL.
          throw new ConnectionException(2008, spec);
        }
      } else {
        ret.setServer(url);
      }
      
    } else {
      // A form without '//', such as jdbc:postgresql:app, names only the database and uses
      // localhost on port 5432.
      ret.setServer("localhost");
      ret.setDatabase(url);
    }
    
    return ret;
  }
  
}
