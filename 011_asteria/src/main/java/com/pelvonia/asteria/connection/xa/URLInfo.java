/*
 * Mutable holder that the factories' parseURL methods fill with server, database, port and ';'
 * parameters. The constructor's defaults remain for any part the URL omits, and the properties
 * stay null unless parameters were given.
 */
package com.pelvonia.asteria.connection.xa;

import java.util.Properties;

class URLInfo {
  
  private String _server;
  private String _database;
  private int _port;
  private Properties _props;
  
  public URLInfo(String serverDefault, String databaseDefault, int portDefault) {
    _server = serverDefault;
    _database = databaseDefault;
    _port = portDefault;
  }
  
  public String getServer() {
    return _server;
  }
  
  public void setServer(String server) {
    _server = server;
  }
  
  public String getDatabase() {
    return _database;
  }
  
  public void setDatabase(String database) {
    _database = database;
  }
  
  public int getPort() {
    return _port;
  }
  
  public void setPort(int port) {
    _port = port;
  }
  
  public Properties getProperties() {
    return _props;
  }
  
  public void setProperties(Properties props) {
    _props = props;
  }
  
}
