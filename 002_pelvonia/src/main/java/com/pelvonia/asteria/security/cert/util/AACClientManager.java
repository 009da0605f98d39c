/*
 * Builds an AACClient aimed at the master host's AAC port when this process is a node, or a
 * default-constructed AACClient otherwise.
 */
package com.pelvonia.asteria.security.cert.util;

import com.pelvonia.asteria.config.ConfigurationException;
import com.pelvonia.asteria.config.nodeserver.NodeConfiguration;
import com.pelvonia.asteria.security.aac.AACClient;

import java.io.FileNotFoundException;

public class AACClientManager {

  public static AACClient getAACClient(){
    AACClient aacClient = null;
    NodeConfiguration nodeConf = null;
    // A failure to load the node configuration is printed and turned into a null return, so
    // callers must check for null.
    try {
      nodeConf = NodeConfiguration.getInstance();
    } catch(FileNotFoundException e){
      e.printStackTrace();
      return null;
    } catch(ConfigurationException e){
      e.printStackTrace();
      return null;
    }
    if(nodeConf.isNode()){
      String url = "http://" + nodeConf.getMasterHost() + ":" + nodeConf.getAACPort();
      aacClient = new AACClient(url);
    } else {
      aacClient = new AACClient();
    }
    return aacClient;
  }
}
