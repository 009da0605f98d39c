package com.pelvonia.log.spi;

import com.pelvonia.log.Level;
import com.pelvonia.log.Logger;

/**
 * The top of a logger tree. It always has a level, so level lookups end here.
 */
public final class RootLogger extends Logger {

  public RootLogger(Level level) {
    super("root");
    setLevel(level);
  }


  /** A null level is refused, since the root must keep one. */
  public final void setLevel(Level level) {
    if (level == null) {
      System.err.println("log: the root logger cannot be set to a null level.");
    } else {
      this.level = level;
    }
  }
}
