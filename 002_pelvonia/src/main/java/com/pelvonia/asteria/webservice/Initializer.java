/*
 * Sets, at most once, the Axis properties naming this package's plain and secure socket factories
 * and its engine configuration factory; a static flag checked under the class lock makes later
 * calls return at once.
 */
package com.pelvonia.asteria.webservice;

import org.apache.axis.AxisProperties;

/**
 * Do global stuff.
 */
public class Initializer {
  private static boolean _bInitialized = false;

  public synchronized static void init() {
    if (_bInitialized)
      return;
    
    // initialize the SocketFactory
    AxisProperties.setProperty("axis.socketFactory", "com.pelvonia.asteria.webservice.net.SocketFactory");
    AxisProperties.setProperty("axis.socketSecureFactory", "com.pelvonia.asteria.webservice.net.SecureSocketFactory");

    // set a custom engine configuration factory
    AxisProperties.setProperty("axis.EngineConfigFactory", "com.pelvonia.asteria.webservice.configuration.EngineConfigurationFactoryImpl");

    _bInitialized = true;
  }
}
