/*
 * Reports at most one error per handler instance to System.err, prefixed with the appender's name
 * when one was set. Both error forms share the firstTime flag, so the first call of either kind
 * silences every later call. The full form still restores a thread interrupt even when its message
 * is suppressed.
 */
package com.pelvonia.log.helpers;

import com.pelvonia.log.Appender;
import com.pelvonia.log.spi.ErrorHandler;
import com.pelvonia.log.spi.LoggingEvent;

/**
 * Prints the first error of its appender to System.err and ignores the rest, so a broken
 * destination does not flood the console.
 */
public class OnlyOnceErrorHandler implements ErrorHandler {

  private boolean firstTime = true;

  private String appenderName = null;

  public void activateOptions() {
  }

  public void error(String message, Exception e, int errorCode) {
    error(message, e, errorCode, null);
  }

  public void error(String message, Exception e, int errorCode, LoggingEvent event) {
    // Catching an interrupt exception clears the thread's interrupt flag, so it is set again here
    // before any message is printed or suppressed.
    if (e instanceof InterruptedException || e instanceof java.io.InterruptedIOException) {
      Thread.currentThread().interrupt();
    }
    if (firstTime) {
      firstTime = false;
      System.err.println("log: " + prefix() + message);
      if (e != null) {
        e.printStackTrace();
      }
    }
  }

  public void error(String message) {
    if (firstTime) {
      firstTime = false;
      System.err.println("log: " + prefix() + message);
    }
  }

  public void setAppender(Appender appender) {
    // Only the name is captured, so renaming the appender afterwards does not change the prefix.
    appenderName = appender == null ? null : appender.getName();
  }

  public void setBackupAppender(Appender appender) {
  }

  private String prefix() {
    return appenderName == null ? "" : "[" + appenderName + "] ";
  }
}
