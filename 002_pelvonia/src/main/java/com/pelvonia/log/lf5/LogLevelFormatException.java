package com.pelvonia.log.lf5;

/**
 * LogLevelFormatException is a simple extension of Exception that is thrown
 * whenever the LogLevel class cannot recognize the name of a
 * log level.
 *

 */
public class LogLevelFormatException extends Exception {
private static final long serialVersionUID = 1337546460689194913L;
  /**
   * Standard Exception Constructor.  The argument should be a meaningful log level name.
   *
   * @param message A log level name that LogLevel does not recognize.
   */
  public LogLevelFormatException(String message) {
    // The message should be the unrecognized level name itself, so callers can report it as given.
    super(message);
  }

}
