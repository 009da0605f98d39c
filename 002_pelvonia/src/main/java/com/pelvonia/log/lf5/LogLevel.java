/*
 * Defines fixed level constants, each with a label and a precedence number, and looks them up by
 * label through a static map filled once at class load. valueOf accepts either naming set and
 * fails with an exception rather than returning null.
 */
package com.pelvonia.log.lf5;

import java.util.HashMap;
import java.util.Map;

/**
 * The level names a log viewer accepts: the five of this library (FATAL, ERROR, WARN, INFO,
 * DEBUG) and those of java.util.logging (SEVERE, WARNING, INFO, CONFIG, FINE, FINER, FINEST).
 */
public class LogLevel implements java.io.Serializable {

  private static final long serialVersionUID = -4106211062096524567L;

  public static final LogLevel FATAL = new LogLevel("FATAL", 0);
  public static final LogLevel ERROR = new LogLevel("ERROR", 1);
  public static final LogLevel WARN = new LogLevel("WARN", 2);
  public static final LogLevel INFO = new LogLevel("INFO", 3);
  public static final LogLevel DEBUG = new LogLevel("DEBUG", 4);

  /**
   * SEVERE and WARNING reuse the precedences of ERROR and WARN, and CONFIG shares 4 with DEBUG, so
   * precedence alone does not tell the two sets apart.
   */
  public static final LogLevel SEVERE = new LogLevel("SEVERE", 1);
  public static final LogLevel WARNING = new LogLevel("WARNING", 2);
  public static final LogLevel CONFIG = new LogLevel("CONFIG", 4);
  public static final LogLevel FINE = new LogLevel("FINE", 5);
  public static final LogLevel FINER = new LogLevel("FINER", 6);
  public static final LogLevel FINEST = new LogLevel("FINEST", 7);

  /**
   * Keyed by label. INFO is listed once, because both sets share that constant.
   */
  private static final Map<String, LogLevel> LEVELS = new HashMap<String, LogLevel>();

  static {
    for (LogLevel l : new LogLevel[] {FATAL, ERROR, WARN, INFO, DEBUG,
        SEVERE, WARNING, CONFIG, FINE, FINER, FINEST}) {
      LEVELS.put(l.label, l);
    }
  }

  protected String label;

  protected int precedence;

  public LogLevel(String label, int precedence) {
    this.label = label;
    this.precedence = precedence;
  }

  /** Case-insensitive; null or an unknown name throws LogLevelFormatException. */
  public static LogLevel valueOf(String level) throws LogLevelFormatException {
    LogLevel logLevel = null;
    if (level != null) {
      // Trimming and upper-casing let " warning " find WARNING.
      logLevel = LEVELS.get(level.trim().toUpperCase());
    }
    if (logLevel == null) {
      throw new LogLevelFormatException(level);
    }
    return logLevel;
  }

  public String toString() {
    return label;
  }
}
