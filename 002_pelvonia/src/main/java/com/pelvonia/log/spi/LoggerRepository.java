package com.pelvonia.log.spi;

import com.pelvonia.log.Appender;
import com.pelvonia.log.Category;
import com.pelvonia.log.Level;
import com.pelvonia.log.Logger;

import java.util.Enumeration;

/**
 * Creates and keeps loggers by name, in a tree by their dotted names. Loggers ask it whether a
 * level is switched off for the whole repository and report appender changes to it.
 */
public interface LoggerRepository {

  /** True when events of the given level value are off for the whole repository. */
  boolean isDisabled(int level);

  void setThreshold(Level level);

  Level getThreshold();

  Logger getLogger(String name);

  Logger getLogger(String name, LoggerFactory factory);

  Logger getRootLogger();

  /** The logger of that name if it was already created, otherwise null. */
  Logger exists(String name);

  /** Closes every appender of every logger. */
  void shutdown();

  Enumeration<Logger> getCurrentLoggers();

  void addHierarchyEventListener(HierarchyEventListener listener);

  void fireAddAppenderEvent(Category logger, Appender appender);

  /** Sets every logger back to no level, no appenders and additive, and the root to DEBUG. */
  void resetConfiguration();

  /** Reports once that an event reached no appender. */
  void emitNoAppenderWarning(Category cat);
}
