package com.pelvonia.log;

import com.pelvonia.log.spi.LoggingEvent;

/**
 * The level, " - " and the message, e.g. "WARN - disk almost full", then a line separator.
 */
public class SimpleLayout extends Layout {

  public SimpleLayout() {
  }

  public void activateOptions() {
  }

  public String format(LoggingEvent event) {
    return new StringBuilder(128).append(event.getLevel()).append(" - ")
        .append(event.getRenderedMessage()).append(LINE_SEP).toString();
  }

  public boolean ignoresThrowable() {
    return true;
  }
}
