/*
 * Finds where a logging request was made, from the stack of a throwable created at logging time.
 * The caller is the frame just after the last frame of the class named by fqcn. Each of the four
 * parts stays "?" when it cannot be found, and getFullInfo joins them in the usual stack-trace
 * form.
 */
package com.pelvonia.log.spi;

import java.io.Serializable;

/**
 * Where a logging call was made: the first stack frame after the frames of the logging class
 * named by fqcn.
 */
public class LocationInfo implements Serializable {

  private static final long serialVersionUID = -1325822038990805636L;

  public static final String NA = "?";

  private String className = NA;
  private String methodName = NA;
  private String fileName = NA;
  private String lineNumber = NA;

  public LocationInfo(Throwable t, String fqcn) {
    if (t == null || fqcn == null) {
      return;
    }
    StackTraceElement[] frames = t.getStackTrace();
    // The loop keeps the highest matching index, which is the outermost frame of the logging
    // class, so calls nested inside that class are skipped.
    int last = -1;
    for (int i = 0; i < frames.length; i++) {
      if (fqcn.equals(frames[i].getClassName())) {
        last = i;
      }
    }
    // If there is no match, or the match is the bottom frame, every field keeps NA.
    if (last < 0 || last + 1 >= frames.length) {
      return;
    }
    StackTraceElement caller = frames[last + 1];
    className = caller.getClassName();
    methodName = caller.getMethodName();
    if (caller.getFileName() != null) {
      fileName = caller.getFileName();
    }
    // A negative line number, which marks an unknown or native line, keeps NA.
    if (caller.getLineNumber() >= 0) {
      lineNumber = Integer.toString(caller.getLineNumber());
    }
  }

  public String getClassName() {
    return className;
  }

  public String getMethodName() {
    return methodName;
  }

  public String getFileName() {
    return fileName;
  }

  public String getLineNumber() {
    return lineNumber;
  }

  /** class.method(file:line) */
  public String getFullInfo() {
    return className + "." + methodName + "(" + fileName + ":" + lineNumber + ")";
  }
}
