package com.pelvonia.log;

import com.pelvonia.log.spi.ErrorHandler;
import com.pelvonia.log.spi.Filter;
import com.pelvonia.log.spi.LoggingEvent;

/**
 * A destination for logging events.
 */
public interface Appender {

  /** Adds a filter to the end of this appender's filter chain. */
  void addFilter(Filter newFilter);

  /** Releases what the appender holds; it logs nothing afterwards. */
  void close();

  /** Logs the event, subject to the appender's threshold and filters. */
  void doAppend(LoggingEvent event);

  String getName();

  void setErrorHandler(ErrorHandler errorHandler);

  void setLayout(Layout layout);

  Layout getLayout();

  void setName(String name);

  /** True when the appender cannot write without a layout. */
  boolean requiresLayout();
}
