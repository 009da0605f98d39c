package com.pelvonia.log.spi;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * The throwable of an event and its printed stack trace, one line per element. Only the text is
 * serialized, so the receiving side needs none of the exception classes.
 */
public class ThrowableInformation implements Serializable {

  private static final long serialVersionUID = -4748765566864322735L;

  private transient Throwable throwable;
  private String[] rep;

  public ThrowableInformation(Throwable throwable) {
    this.throwable = throwable;
  }

  /** Null after the event has been serialized and read back. */
  public Throwable getThrowable() {
    return throwable;
  }

  /** The stack trace as printed by printStackTrace, split into lines. */
  public synchronized String[] getThrowableStrRep() {
    if (rep == null && throwable != null) {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      throwable.printStackTrace(pw);
      pw.flush();
      List<String> lines = new ArrayList<String>();
      for (String line : sw.toString().split("\r?\n")) {
        lines.add(line);
      }
      rep = lines.toArray(new String[lines.size()]);
    }
    return rep == null ? null : rep.clone();
  }

  private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
    getThrowableStrRep();
    out.defaultWriteObject();
  }
}
