/*
 * Maps JDBC driver names to XADataSourceFactory instances loaded from a properties file, and
 * returns XA data sources by looking up a connection entry's driver. The constructor reads
 * name=className pairs and creates each class through its no-argument constructor; a class that
 * fails to load or instantiate is printed and skipped. getInstance lazily builds a shared manager
 * from xafactory.properties under the ars configuration path, unless setInstance installed one
 * first.
 */
package com.pelvonia.asteria.connection.xa;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.RDBConnectionEntry;
import com.pelvonia.asteria.iframework.PathManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.sql.XADataSource;

public class XADataSourceManager {
  
  private static final String DEFAULT_FILE = PathManager.getConfPath("ars")
      + File.separator + "connections" + File.separator + "xafactory.properties";
  
  private static XADataSourceManager INSTANCE;
  
  public static XADataSourceManager getInstance() {
    // The first call fixes the shared instance, and later calls reuse it until setInstance
    // replaces it.
    if (INSTANCE == null) {
      INSTANCE = new XADataSourceManager(new File(DEFAULT_FILE));
    }
    return INSTANCE;
  }
  
  public static void setInstance(XADataSourceManager manager) {
    INSTANCE = manager;
  }
  
  private Map _map;
  
  public XADataSourceManager(File file) {
    _map = new HashMap();
    
    Properties props = new Properties();
    try {
      InputStream is = new FileInputStream(file);
      try {
        props.load(is);
      } finally {
        is.close();
      }
    } catch (IOException e) {
      // a missing or unreadable file leaves the manager without factories
    }
    
    // Each key must equal the string RDBConnectionEntry.getDriver returns, or getXADataSource will
    // not find the factory.
    Iterator it = props.entrySet().iterator();
    
    while (it.hasNext()) {
      Map.Entry entry = (Map.Entry) it.next();
      String name = (String) entry.getKey();
      String value = (String) entry.getValue();
      Class clazz;
      try {
        clazz = Class.forName(value);
        _map.put(name, clazz.newInstance());
      } catch (NoClassDefFoundError e) {
        e.printStackTrace();
      } catch (InstantiationException e) {
        e.printStackTrace();
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      } catch (ClassNotFoundException e) {
        e.printStackTrace();
      }
    }
  }
  
  public XADataSource getXADataSource(ConnectionEntry connEntry)
      throws ConnectionException {
    XADataSourceFactory xadsf = null;
    // Only RDBConnection entries are looked up. Any other type, or a driver without a factory,
    // yields null rather than an exception.
    if (connEntry.getConnectionType().equals("RDBConnection")) {
      String driver = ((RDBConnectionEntry) connEntry).getDriver();
      xadsf = (XADataSourceFactory) _map.get(driver);
    }
    return (xadsf == null) ? null : xadsf.getXADataSource(connEntry);
  }
  
  public int getFactoryCount() {
    return _map.size();
  }
  
  @Override
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("XADataSourceManager:\n").append(_map);
    return buf.toString();
  }
}
