package com.pelvonia.log.spi;

import com.pelvonia.log.Category;
import com.pelvonia.log.Priority;

import java.io.Serializable;

/**
 * One logging request as passed to appenders. It can be sent to a log server: the logger itself
 * is not serialized, its name is, and the message goes as its rendered text.
 */
public class LoggingEvent implements Serializable {

  private static final long serialVersionUID = -868428216207166145L;

  private static final long startTime = System.currentTimeMillis();

  /** Class name of the logging class, used to find the caller's location. */
  public final transient String fqnOfCategoryClass;

  private transient Category logger;

  private final String categoryName;

  /** The level of the event. */
  public transient Priority level;

  private transient Object message;

  private String renderedMessage;

  private String threadName;

  private ThrowableInformation throwableInfo;

  private LocationInfo locationInfo;

  /** Milliseconds since 1970 when the event was created. */
  public final long timeStamp;

  public LoggingEvent(String fqnOfCategoryClass, Category logger,
                      Priority level, Object message, Throwable throwable) {
    this.fqnOfCategoryClass = fqnOfCategoryClass;
    this.logger = logger;
    this.categoryName = logger.getName();
    this.level = level;
    this.message = message;
    if (throwable != null) {
      this.throwableInfo = new ThrowableInformation(throwable);
    }
    this.threadName = Thread.currentThread().getName();
    this.timeStamp = System.currentTimeMillis();
  }

  /** Start of the program, for the relative time in layouts. */
  public static long getStartTime() {
    return startTime;
  }

  public Priority getLevel() {
    return level;
  }

  public String getLoggerName() {
    return categoryName;
  }

  /** Null on the receiving side of a log server. */
  public Category getLogger() {
    return logger;
  }

  /** The message object; after serialization its rendered text. */
  public Object getMessage() {
    return message != null ? message : getRenderedMessage();
  }

  /** The message as text, through the repository's renderers when it has any. */
  public String getRenderedMessage() {
    if (renderedMessage == null && message != null) {
      if (message instanceof String) {
        renderedMessage = (String) message;
      } else {
        LoggerRepository repository = logger == null ? null : logger.getLoggerRepository();
        if (repository instanceof RendererSupport) {
          renderedMessage = ((RendererSupport) repository).getRendererMap().findAndRender(message);
        } else {
          renderedMessage = message.toString();
        }
      }
    }
    return renderedMessage;
  }

  public String getThreadName() {
    return threadName;
  }

  public ThrowableInformation getThrowableInformation() {
    return throwableInfo;
  }

  public String[] getThrowableStrRep() {
    return throwableInfo == null ? null : throwableInfo.getThrowableStrRep();
  }

  /** The caller's location, worked out from the stack on first use. */
  public LocationInfo getLocationInformation() {
    if (locationInfo == null) {
      locationInfo = new LocationInfo(new Throwable(), fqnOfCategoryClass);
    }
    return locationInfo;
  }

  public final long getTimeStamp() {
    return timeStamp;
  }

  private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
    // The message object itself is not sent, only its text.
    getRenderedMessage();
    out.defaultWriteObject();
    out.writeObject(level);
  }

  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
    in.defaultReadObject();
    level = (Priority) in.readObject();
  }
}
