package com.pelvonia.log;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Writes to System.out (the default) or System.err, chosen by the Target option. The stream in
 * place when the options are activated is used; closing the appender leaves it open.
 */
public class ConsoleAppender extends WriterAppender {

  public static final String SYSTEM_OUT = "System.out";
  public static final String SYSTEM_ERR = "System.err";

  protected String target = SYSTEM_OUT;

  public ConsoleAppender() {
  }

  /** "System.out" or "System.err", in any case; other values keep the current target. */
  public void setTarget(String value) {
    String v = value.trim();
    if (SYSTEM_OUT.equalsIgnoreCase(v)) {
      target = SYSTEM_OUT;
    } else if (SYSTEM_ERR.equalsIgnoreCase(v)) {
      target = SYSTEM_ERR;
    } else {
      System.err.println("log: [" + value + "] should be System.out or System.err; using " + target + ".");
    }
  }

  public String getTarget() {
    return target;
  }

  public void activateOptions() {
    PrintStream ps = target.equals(SYSTEM_ERR) ? System.err : System.out;
    setWriter(createWriter(new UnclosableStream(ps)));
  }

  /** Passes writes through but never closes the console stream. */
  private static class UnclosableStream extends FilterOutputStream {
    UnclosableStream(OutputStream out) {
      super(out);
    }

    public void write(byte[] b, int off, int len) throws IOException {
      out.write(b, off, len);
    }

    public void close() throws IOException {
      flush();
    }
  }
}
