package com.pelvonia.log;

import com.pelvonia.log.spi.DefaultRepositorySelector;
import com.pelvonia.log.spi.LoggerFactory;
import com.pelvonia.log.spi.LoggerRepository;
import com.pelvonia.log.spi.RepositorySelector;
import com.pelvonia.log.spi.RootLogger;

/**
 * Entry point to the current logger repository. Until a selector is set, one default repository
 * with a DEBUG root and no appenders is used.
 */
public class LogManager {

  private static Object guard = null;

  private static volatile RepositorySelector repositorySelector =
      new DefaultRepositorySelector(new Hierarchy(new RootLogger(Level.DEBUG)));

  private LogManager() {
  }

  /**
   * Replaces the selector. The first call that passes a guard locks the selector to that guard:
   * later calls must pass the same object, or an IllegalArgumentException is thrown.
   */
  public static synchronized void setRepositorySelector(RepositorySelector selector, Object guard)
      throws IllegalArgumentException {
    if (LogManager.guard != null && LogManager.guard != guard) {
      throw new IllegalArgumentException("Attempted to reset the repository selector without possessing the guard.");
    }
    if (selector == null) {
      throw new IllegalArgumentException("The repository selector must not be null.");
    }
    LogManager.guard = guard;
    LogManager.repositorySelector = selector;
  }

  public static LoggerRepository getLoggerRepository() {
    return repositorySelector.getLoggerRepository();
  }

  public static Logger getRootLogger() {
    return getLoggerRepository().getRootLogger();
  }

  public static Logger getLogger(String name) {
    return getLoggerRepository().getLogger(name);
  }

  public static Logger getLogger(String name, LoggerFactory factory) {
    return getLoggerRepository().getLogger(name, factory);
  }

  /** Closes all appenders of the current repository. */
  public static void shutdown() {
    getLoggerRepository().shutdown();
  }
}
