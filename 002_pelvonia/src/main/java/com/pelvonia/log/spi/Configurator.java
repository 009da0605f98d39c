package com.pelvonia.log.spi;

import java.io.InputStream;
import java.net.URL;

/**
   Implemented by classes capable of configuring logging using a URL.

 */
public interface Configurator {
  /**
   * Shared string literals that implementations compare option values against. Keep them in step
   * with the configuration files that use them, since changing either value alters how existing
   * configurations are read.
   */
  static final String INHERITED = "inherited";
  static final String NULL = "null";
  /**
      Interpret a resource pointed by a InputStream and set up logging accordingly.

      <p>
      The configuration is done relative to the hierarchy parameter.

      @param inputStream The InputStream to parse
      @param hierarchy The hierarchy to operation upon.
  */
  void doConfigure(InputStream inputStream, LoggerRepository hierarchy);

  /**
     Interpret a resource pointed by a URL and set up logging accordingly.

     <p>
     The configuration is done relative to the hierarchy parameter.

     @param url The URL to parse
     @param hierarchy The hierarchy to operation upon.
  */
  void doConfigure(URL url, LoggerRepository hierarchy);
}
