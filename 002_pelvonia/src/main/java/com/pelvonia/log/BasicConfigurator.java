package com.pelvonia.log;

/**
 * Base of the configurators; AConfigurator builds on it.
 */
public class BasicConfigurator {

  protected BasicConfigurator() {
  }
}
