package com.pelvonia.log;

import com.pelvonia.log.spi.LoggerFactory;

/**
 * The logger type handed out by the repositories. Loggers are obtained through the static
 * getLogger methods, which return the same instance for the same name.
 */
public class Logger extends Category {

  protected Logger(String name) {
    super(name);
  }

  public static Logger getLogger(String name) {
    return LogManager.getLogger(name);
  }

  /** The logger named after the class's full name. */
  public static Logger getLogger(Class<?> clazz) {
    return LogManager.getLogger(clazz.getName());
  }

  /** A logger created by this call is made by factory; an existing one is returned as it is. */
  public static Logger getLogger(String name, LoggerFactory factory) {
    return LogManager.getLogger(name, factory);
  }

  public static Logger getRootLogger() {
    return LogManager.getRootLogger();
  }
}
