package com.pelvonia.log;

import com.pelvonia.log.spi.AppenderAttachable;
import com.pelvonia.log.spi.LoggerRepository;
import com.pelvonia.log.spi.LoggingEvent;

import java.util.Collections;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * A named node of the logger tree. A node without its own level takes the level of its nearest
 * ancestor that has one. An event goes to the node's appenders and, while additivity is on, on to
 * the appenders of each ancestor.
 */
public class Category implements AppenderAttachable {

  private static final String FQCN = Category.class.getName();

  protected String name;

  protected volatile Level level;

  protected volatile Category parent;

  protected ResourceBundle resourceBundle;

  protected LoggerRepository repository;

  protected boolean additive = true;

  private Vector<Appender> appenders;

  protected Category(String name) {
    this.name = name;
  }

  /** The logger of that name in the current repository. */
  public static Category getInstance(String name) {
    return LogManager.getLogger(name);
  }

  public synchronized void addAppender(Appender newAppender) {
    if (newAppender == null) {
      return;
    }
    if (appenders == null) {
      appenders = new Vector<Appender>(1);
    }
    if (!appenders.contains(newAppender)) {
      appenders.addElement(newAppender);
    }
    if (repository != null) {
      repository.fireAddAppenderEvent(this, newAppender);
    }
  }

  /**
   * Hands the event to the appenders of this node and its ancestors, stopping after the first
   * node whose additivity is off.
   */
  public void callAppenders(LoggingEvent event) {
    int writes = 0;
    for (Category c = this; c != null; c = c.parent) {
      synchronized (c) {
        if (c.appenders != null) {
          for (Appender a : c.appenders.toArray(new Appender[0])) {
            a.doAppend(event);
            writes++;
          }
        }
        if (!c.additive) {
          break;
        }
      }
    }
    if (writes == 0 && repository != null) {
      repository.emitNoAppenderWarning(this);
    }
  }

  /** Closes the appenders of this node; used on shutdown. */
  synchronized void closeNestedAppenders() {
    if (appenders != null) {
      for (Appender a : appenders.toArray(new Appender[0])) {
        a.close();
      }
    }
  }

  public void debug(Object message) {
    log(FQCN, Level.DEBUG, message, null);
  }

  public void debug(Object message, Throwable t) {
    log(FQCN, Level.DEBUG, message, t);
  }

  public void info(Object message) {
    log(FQCN, Level.INFO, message, null);
  }

  public void info(Object message, Throwable t) {
    log(FQCN, Level.INFO, message, t);
  }

  public void warn(Object message) {
    log(FQCN, Level.WARN, message, null);
  }

  public void warn(Object message, Throwable t) {
    log(FQCN, Level.WARN, message, t);
  }

  public void error(Object message) {
    log(FQCN, Level.ERROR, message, null);
  }

  public void error(Object message, Throwable t) {
    log(FQCN, Level.ERROR, message, t);
  }

  public void fatal(Object message) {
    log(FQCN, Level.FATAL, message, null);
  }

  public void fatal(Object message, Throwable t) {
    log(FQCN, Level.FATAL, message, t);
  }

  public void log(Priority priority, Object message) {
    log(FQCN, priority, message, null);
  }

  public void log(Priority priority, Object message, Throwable t) {
    log(FQCN, priority, message, t);
  }

  /**
   * Logs when the repository has not switched the priority off and it is at least the effective
   * level. callerFQCN is the class whose caller is reported as the event's location.
   */
  public void log(String callerFQCN, Priority priority, Object message, Throwable t) {
    if (repository != null && repository.isDisabled(priority.level)) {
      return;
    }
    if (isAtLeastEffectiveLevel(priority)) {
      forcedLog(callerFQCN, priority, message, t);
    }
  }

  /** Builds the event and passes it to the appenders without any level check. */
  protected void forcedLog(String fqcn, Priority priority, Object message, Throwable t) {
    callAppenders(new LoggingEvent(fqcn, this, priority, message, t));
  }

  public boolean getAdditivity() {
    return additive;
  }

  public void setAdditivity(boolean additive) {
    this.additive = additive;
  }

  public synchronized Enumeration<Appender> getAllAppenders() {
    if (appenders == null) {
      return Collections.emptyEnumeration();
    }
    return new Vector<Appender>(appenders).elements();
  }

  public synchronized Appender getAppender(String name) {
    if (appenders == null || name == null) {
      return null;
    }
    for (Appender a : appenders) {
      if (name.equals(a.getName())) {
        return a;
      }
    }
    return null;
  }

  public synchronized boolean isAttached(Appender appender) {
    return appenders != null && appender != null && appenders.contains(appender);
  }

  /** The level of the nearest node, this one first, that has a level. */
  public Level getEffectiveLevel() {
    for (Category c = this; c != null; c = c.parent) {
      if (c.level != null) {
        return c.level;
      }
    }
    return null;
  }

  /** This node's own level; null when it inherits. */
  public final Level getLevel() {
    return this.level;
  }

  /** Null makes the node inherit its level again. */
  public void setLevel(Level level) {
    this.level = level;
  }

  public LoggerRepository getLoggerRepository() {
    return repository;
  }

  final void setHierarchy(LoggerRepository repository) {
    this.repository = repository;
  }

  public final String getName() {
    return name;
  }

  public final Category getParent() {
    return this.parent;
  }

  public ResourceBundle getResourceBundle() {
    return resourceBundle;
  }

  public void setResourceBundle(ResourceBundle bundle) {
    this.resourceBundle = bundle;
  }

  public boolean isDebugEnabled() {
    return isEnabledFor(Level.DEBUG);
  }

  public boolean isInfoEnabled() {
    return isEnabledFor(Level.INFO);
  }

  public boolean isEnabledFor(Priority priority) {
    if (repository != null && repository.isDisabled(priority.level)) {
      return false;
    }
    return isAtLeastEffectiveLevel(priority);
  }

  /** A node outside any tree with no level of its own lets everything through. */
  private boolean isAtLeastEffectiveLevel(Priority priority) {
    Level effective = getEffectiveLevel();
    return effective == null || priority.isGreaterOrEqual(effective);
  }

  /** Closes nothing; the appenders stay usable by other nodes. */
  public synchronized void removeAllAppenders() {
    if (appenders != null) {
      appenders.removeAllElements();
      appenders = null;
    }
  }

  public synchronized void removeAppender(Appender appender) {
    if (appenders != null && appender != null) {
      appenders.removeElement(appender);
    }
  }

  public synchronized void removeAppender(String name) {
    Appender a = getAppender(name);
    if (a != null) {
      appenders.removeElement(a);
    }
  }
}
