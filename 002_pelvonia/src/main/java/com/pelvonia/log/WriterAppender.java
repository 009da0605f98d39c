/*
 * Writes formatted events to a Writer that the appender owns: setWriter closes the previous
 * writer, installs the new one and writes the layout header, and close writes the footer and then
 * closes it. Each append checks that the appender is open and has both a writer and a layout
 * before formatting. Write failures go to the error handler rather than to the caller.
 */
package com.pelvonia.log;

import com.pelvonia.log.spi.ErrorHandler;
import com.pelvonia.log.spi.LoggingEvent;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Base of the appenders that write text to a Writer: each event is formatted by the layout and,
 * when the layout leaves it out, followed by the stack trace of its throwable.
 */
public class WriterAppender extends AppenderSkeleton {

  /** Flush after every event, so nothing is lost if the program stops. */
  protected boolean immediateFlush = true;

  /** Character set of the output; null means the platform default. */
  protected String encoding;

  /**
   * Null until setWriter is called and again after reset; while null, an open appender reports and
   * drops every event.
   */
  protected Writer writer;

  public WriterAppender() {
  }

  public void setImmediateFlush(boolean value) {
    immediateFlush = value;
  }

  public boolean getImmediateFlush() {
    return immediateFlush;
  }

  public String getEncoding() {
    return encoding;
  }

  public void setEncoding(String value) {
    encoding = value;
  }

  public void activateOptions() {
  }

  public void append(LoggingEvent event) {
    if (!checkEntryConditions()) {
      return;
    }
    subAppend(event);
  }

  /**
   * A closed appender drops events silently; a missing writer or layout is passed to the error
   * handler for each event.
   */
  protected boolean checkEntryConditions() {
    if (this.closed) {
      return false;
    }
    if (this.writer == null) {
      errorHandler.error("No output stream or file set for the appender named [" + name + "].");
      return false;
    }
    if (this.layout == null) {
      errorHandler.error("No layout set for the appender named [" + name + "].");
      return false;
    }
    return true;
  }

  public synchronized void close() {
    if (this.closed) {
      return;
    }
    // closed is set first so a second close returns at once, and the footer is written before
    // reset discards the writer.
    this.closed = true;
    writeFooter();
    reset();
  }

  protected void closeWriter() {
    if (writer != null) {
      try {
        writer.close();
      } catch (IOException e) {
        errorHandler.error("Could not close " + writer, e, ErrorHandler.CLOSE_FAILURE);
      }
    }
  }

  protected Writer createWriter(OutputStream os) {
    Writer retval = null;
    if (encoding != null) {
      try {
        retval = new OutputStreamWriter(os, encoding);
      } catch (IOException e) {
        System.err.println("log: error initializing output writer, unsupported encoding " + encoding + ".");
      }
    }
    if (retval == null) {
      retval = new OutputStreamWriter(os);
    }
    return retval;
  }

  /** Closes the current writer, takes the new one and writes the layout's header to it. */
  public synchronized void setWriter(Writer writer) {
    reset();
    this.writer = writer;
    writeHeader();
  }

  protected void subAppend(LoggingEvent event) {
    try {
      writer.write(this.layout.format(event));
      // When the layout ignores the throwable, each stack trace line is written after the
      // formatted text, followed by its own line separator.
      if (layout.ignoresThrowable()) {
        String[] s = event.getThrowableStrRep();
        if (s != null) {
          for (String line : s) {
            writer.write(line);
            writer.write(Layout.LINE_SEP);
          }
        }
      }
      // With immediateFlush off, text can stay in the writer's buffer until a later flush or until
      // the writer is closed.
      if (immediateFlush) {
        writer.flush();
      }
    } catch (IOException e) {
      // A failed write loses the event; the appender stays open.
      errorHandler.error("Failed to write log event.", e, ErrorHandler.WRITE_FAILURE);
    }
  }

  public boolean requiresLayout() {
    return true;
  }

  protected void reset() {
    closeWriter();
    this.writer = null;
  }

  protected void writeFooter() {
    if (layout != null && writer != null) {
      String f = layout.getFooter();
      if (f != null) {
        try {
          writer.write(f);
          writer.flush();
        } catch (IOException e) {
          errorHandler.error("Failed to write footer.", e, ErrorHandler.WRITE_FAILURE);
        }
      }
    }
  }

  protected void writeHeader() {
    if (layout != null && writer != null) {
      String h = layout.getHeader();
      if (h != null) {
        try {
          writer.write(h);
        } catch (IOException e) {
          errorHandler.error("Failed to write header.", e, ErrorHandler.WRITE_FAILURE);
        }
      }
    }
  }
}
