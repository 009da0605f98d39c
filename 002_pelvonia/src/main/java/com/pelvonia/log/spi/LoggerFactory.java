package com.pelvonia.log.spi;

import com.pelvonia.log.Logger;

/**
   <code>LoggerFactory</code> is used with LoggerRepository
   implementations so that logger instances can be customized.

 */
public interface LoggerFactory {
  /**
     Create and return a new Logger instance.
   */
  Logger makeNewLoggerInstance(String name);
}
