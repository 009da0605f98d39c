package com.pelvonia.log;

import java.io.Serializable;

/**
 * A named severity. Larger integer values are more severe. Level adds the lookup methods and the
 * standard instances; this class keeps the value, the printed name and the syslog equivalent.
 */
public class Priority implements Serializable {

  private static final long serialVersionUID = 6112471830461718893L;

  public static final int OFF_INT = Integer.MAX_VALUE;
  public static final int FATAL_INT = 50000;
  public static final int ERROR_INT = 40000;
  public static final int WARN_INT = 30000;
  public static final int INFO_INT = 20000;
  public static final int DEBUG_INT = 10000;
  public static final int ALL_INT = Integer.MIN_VALUE;

  // These are separate instances from the Level constants (building them from Level would read
  // Level's fields before they are set, whichever class loads first). They compare equal to the
  // Level of the same value.
  /** @deprecated use Level.FATAL */
  @Deprecated
  public static final Priority FATAL = new Level(FATAL_INT, "FATAL", 0);
  /** @deprecated use Level.ERROR */
  @Deprecated
  public static final Priority ERROR = new Level(ERROR_INT, "ERROR", 3);
  /** @deprecated use Level.WARN */
  @Deprecated
  public static final Priority WARN = new Level(WARN_INT, "WARN", 4);
  /** @deprecated use Level.INFO */
  @Deprecated
  public static final Priority INFO = new Level(INFO_INT, "INFO", 6);
  /** @deprecated use Level.DEBUG */
  @Deprecated
  public static final Priority DEBUG = new Level(DEBUG_INT, "DEBUG", 7);

  transient int level;
  transient String levelStr;
  transient int syslogEquivalent;

  protected Priority(int level, String levelStr, int syslogEquivalent) {
    this.level = level;
    this.levelStr = levelStr;
    this.syslogEquivalent = syslogEquivalent;
  }

  /** Two priorities are equal when their integer values are. */
  public boolean equals(Object o) {
    if (o instanceof Priority) {
      return this.level == ((Priority) o).level;
    }
    return false;
  }

  public int hashCode() {
    return level;
  }

  public final int getSyslogEquivalent() {
    return syslogEquivalent;
  }

  /** True when this priority is at least as severe as r. */
  public boolean isGreaterOrEqual(Priority r) {
    return level >= r.level;
  }

  public final String toString() {
    return levelStr;
  }

  public final int toInt() {
    return level;
  }

  private void writeObject(java.io.ObjectOutputStream s) throws java.io.IOException {
    s.defaultWriteObject();
    s.writeInt(level);
    s.writeInt(syslogEquivalent);
    s.writeUTF(levelStr);
  }

  private void readObject(java.io.ObjectInputStream s) throws java.io.IOException, ClassNotFoundException {
    s.defaultReadObject();
    level = s.readInt();
    syslogEquivalent = s.readInt();
    levelStr = s.readUTF();
  }
}
