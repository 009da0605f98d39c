package com.pelvonia.log;

import java.io.ObjectStreamException;

/**
 * The standard levels, from OFF (nothing is logged) through FATAL, ERROR, WARN, INFO, DEBUG,
 * TRACE down to ALL. Names are matched case-insensitively by the toLevel methods.
 */
public class Level extends Priority {

  private static final long serialVersionUID = 3491141966387921974L;

  public static final int TRACE_INT = 5000;

  public static final Level OFF = new Level(OFF_INT, "OFF", 0);
  public static final Level FATAL = new Level(FATAL_INT, "FATAL", 0);
  public static final Level ERROR = new Level(ERROR_INT, "ERROR", 3);
  public static final Level WARN = new Level(WARN_INT, "WARN", 4);
  public static final Level INFO = new Level(INFO_INT, "INFO", 6);
  public static final Level DEBUG = new Level(DEBUG_INT, "DEBUG", 7);
  public static final Level TRACE = new Level(TRACE_INT, "TRACE", 7);
  public static final Level ALL = new Level(ALL_INT, "ALL", 7);

  protected Level(int level, String levelStr, int syslogEquivalent) {
    super(level, levelStr, syslogEquivalent);
  }

  /** Unknown names give DEBUG. */
  public static Level toLevel(String sArg) {
    return toLevel(sArg, Level.DEBUG);
  }

  /** Unknown values give DEBUG. */
  public static Level toLevel(int val) {
    return toLevel(val, Level.DEBUG);
  }

  public static Level toLevel(int val, Level defaultLevel) {
    switch (val) {
      case ALL_INT: return ALL;
      case DEBUG_INT: return DEBUG;
      case INFO_INT: return INFO;
      case WARN_INT: return WARN;
      case ERROR_INT: return ERROR;
      case FATAL_INT: return FATAL;
      case OFF_INT: return OFF;
      case TRACE_INT: return TRACE;
      default: return defaultLevel;
    }
  }

  /** A null or unknown name gives defaultLevel. */
  public static Level toLevel(String sArg, Level defaultLevel) {
    if (sArg == null) {
      return defaultLevel;
    }
    String s = sArg.trim().toUpperCase();
    switch (s) {
      case "ALL": return ALL;
      case "DEBUG": return DEBUG;
      case "INFO": return INFO;
      case "WARN": return WARN;
      case "ERROR": return ERROR;
      case "FATAL": return FATAL;
      case "OFF": return OFF;
      case "TRACE": return TRACE;
      default: return defaultLevel;
    }
  }

  /** A deserialized standard level is replaced by the shared instance. */
  private Object readResolve() throws ObjectStreamException {
    if (getClass() == Level.class) {
      return toLevel(level, this);
    }
    return this;
  }
}
