package com.pelvonia.log;

import com.pelvonia.log.spi.LoggingEvent;
import com.pelvonia.log.spi.OptionHandler;

/**
 * Turns an event into text.
 */
public abstract class Layout implements OptionHandler {

  public static final String LINE_SEP = System.getProperty("line.separator");

  public abstract String format(LoggingEvent event);

  /** Text written when an appender opens its output, or null. */
  public String getHeader() {
    return null;
  }

  /** Text written when an appender closes its output, or null. */
  public String getFooter() {
    return null;
  }

  /**
   * True when format leaves out the event's throwable, so the appender has to write the stack
   * trace itself.
   */
  public abstract boolean ignoresThrowable();
}
