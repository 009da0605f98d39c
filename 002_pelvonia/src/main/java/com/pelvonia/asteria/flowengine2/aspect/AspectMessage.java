/*
 * Carries a command name and its parameter map between a caller and AspectModel; both are set once
 * in the constructor and the getters return the same references unchanged.
 */
package com.pelvonia.asteria.flowengine2.aspect;

import java.io.Serializable;
import java.util.Map;

public class AspectMessage<K, V> implements Serializable {

  private static final long serialVersionUID = 2541575113510967192L;

  private String command = null;

  private Map<K, V> param = null;

  public AspectMessage(String command, Map<K, V> param) {
    this.command = command;
    this.param = param;
  }

  public String getCommand() {
    return command;
  }

  public Map<K, V> getParam() {
    return param;
  }

}
