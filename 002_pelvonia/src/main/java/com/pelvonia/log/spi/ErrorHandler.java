package com.pelvonia.log.spi;

import com.pelvonia.log.Appender;

/**
 * Receives the errors an appender meets while writing, so the appender itself never throws into
 * the logging call.
 */
public interface ErrorHandler extends OptionHandler {

  int GENERIC_FAILURE = 0;
  int WRITE_FAILURE = 1;
  int FLUSH_FAILURE = 2;
  int CLOSE_FAILURE = 3;
  int FILE_OPEN_FAILURE = 4;
  int MISSING_LAYOUT = 5;
  int ADDRESS_PARSE_FAILURE = 6;

  void error(String message, Exception e, int errorCode);

  void error(String message);

  void error(String message, Exception e, int errorCode, LoggingEvent event);

  /** The appender whose errors this handler receives. */
  void setAppender(Appender appender);

  /** An appender to fall back on; handlers that do not fail over ignore it. */
  void setBackupAppender(Appender appender);
}
