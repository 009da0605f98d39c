/*
 * Chooses where a keystore path is read from. On a node it builds an HttpReader aimed at the
 * master host's config port. Otherwise it builds a FileReader under the install path.
 */
package com.pelvonia.asteria.security.cert.reader;

import com.pelvonia.asteria.config.ConfigurationException;
import com.pelvonia.asteria.config.nodeserver.NodeConfiguration;
import com.pelvonia.asteria.iframework.PathManager;

import java.io.FileNotFoundException;
import java.net.MalformedURLException;

public class KeyStoreReaderFactory {

  public static KeyStoreReader getReader(String path) throws FileNotFoundException, ConfigurationException, MalformedURLException {
    NodeConfiguration nodeConf = NodeConfiguration.getInstance();
    if(nodeConf.isNode()){
      // Backslashes become forward slashes for the URL, so "security\cert.jks" is requested as
      // ".../config/security/cert.jks".
      return new HttpReader("http://" + nodeConf.getMasterHost() + ":" + nodeConf.getConfigPort() + "/config/" + path.replaceAll("\\\\", "/"));
    } else {
      return new FileReader((PathManager.getInstallPath() + PathManager.separator + path));
    }
  }

  public static void main(String[] args) throws Exception {
  }
}
