package com.pelvonia.log;

import com.pelvonia.log.helpers.OnlyOnceErrorHandler;
import com.pelvonia.log.spi.ErrorHandler;
import com.pelvonia.log.spi.Filter;
import com.pelvonia.log.spi.LoggingEvent;
import com.pelvonia.log.spi.OptionHandler;

/**
 * Common base of appenders: name, layout, threshold, filter chain and error handler. Subclasses
 * implement append, which doAppend calls once the event has passed the threshold and filters.
 */
public abstract class AppenderSkeleton implements Appender, OptionHandler {

  protected Layout layout;

  protected String name;

  /** Events below this level are dropped; null lets everything through. */
  protected Priority threshold;

  protected ErrorHandler errorHandler = new OnlyOnceErrorHandler();

  protected Filter headFilter;

  protected Filter tailFilter;

  protected boolean closed = false;

  public AppenderSkeleton() {
    super();
  }

  public void activateOptions() {
  }

  public void addFilter(Filter newFilter) {
    if (headFilter == null) {
      headFilter = tailFilter = newFilter;
    } else {
      tailFilter.setNext(newFilter);
      tailFilter = newFilter;
    }
  }

  protected abstract void append(LoggingEvent event);

  public Layout getLayout() {
    return layout;
  }

  public String getName() {
    return this.name;
  }

  public Priority getThreshold() {
    return threshold;
  }

  public boolean isAsSevereAsThreshold(Priority priority) {
    return threshold == null || priority.isGreaterOrEqual(threshold);
  }

  /**
   * Drops the event when the appender is closed or the event is below the threshold; otherwise
   * walks the filters, where DENY drops it, ACCEPT logs it at once and NEUTRAL asks the next one.
   */
  public synchronized void doAppend(LoggingEvent event) {
    if (closed) {
      errorHandler.error("Attempted to append to closed appender named [" + name + "].");
      return;
    }
    if (!isAsSevereAsThreshold(event.getLevel())) {
      return;
    }
    Filter f = this.headFilter;
    FILTER_LOOP:
    while (f != null) {
      switch (f.decide(event)) {
        case Filter.DENY:
          return;
        case Filter.ACCEPT:
          break FILTER_LOOP;
        default:
          f = f.getNext();
      }
    }
    this.append(event);
  }

  /** A null handler is refused and the current one kept. */
  public synchronized void setErrorHandler(ErrorHandler eh) {
    if (eh == null) {
      System.err.println("log: you have tried to set a null error-handler.");
    } else {
      this.errorHandler = eh;
      eh.setAppender(this);
    }
  }

  public void setLayout(Layout layout) {
    this.layout = layout;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setThreshold(Priority threshold) {
    this.threshold = threshold;
  }
}
