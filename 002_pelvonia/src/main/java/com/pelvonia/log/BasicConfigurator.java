package com.pelvonia.log;

/**
 * Base of the configurators; AConfigurator builds on it.
 */
public class BasicConfigurator {

  protected BasicConfigurator() {
  }

  /** Adds the appender to the root logger of the current repository. */
  public static void configure(Appender appender) {
    LogManager.getRootLogger().addAppender(appender);
  }
}
