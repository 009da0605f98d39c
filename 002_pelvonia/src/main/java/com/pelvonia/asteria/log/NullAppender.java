package com.pelvonia.asteria.log;

import com.pelvonia.log.AppenderSkeleton;
import com.pelvonia.log.Layout;
import com.pelvonia.log.spi.LoggingEvent;

/**
 * NullAppender just absorbs everything.
 */
public class NullAppender extends AppenderSkeleton {

  /**
   * The default constructor does nothing.
   */
  public NullAppender() {
  }
  
  /**
   * The layout is ignored, as is every event.
   */
  public NullAppender(Layout layout) {
  }
  
  /**
   * Nothing to close.
   */
  public void close() {
  }

  /**
   * NullAppender ignores the event it is asked to log.
   */
  public void doAppend(LoggingEvent event) {
  }

  /**
   * Ignores the event.
   */
  public
  void append(LoggingEvent event) {	
  }

  /**
   * Nothing is rendered, so no layout is needed.
   */
  public boolean requiresLayout() {
    return false;
  }
}
