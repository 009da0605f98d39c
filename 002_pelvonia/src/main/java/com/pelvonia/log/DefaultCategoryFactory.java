/*
 * Supplies a logger factory that builds a new Logger for each requested name.
 */
package com.pelvonia.log;

import com.pelvonia.log.spi.LoggerFactory;

/**
 * Default category factory 
 *
 *
 */
class DefaultCategoryFactory implements LoggerFactory {
  DefaultCategoryFactory() {}

  public Logger makeNewLoggerInstance(String name) {
    return new Logger(name);
  }
}
