/*
 * Writes a value by asking the source for an output stream, handing it to the single writer and
 * closing the stream afterwards.
 */
package com.elrorio.util.io;

import com.elrorio.util.Parameters;

import java.io.IOException;
import java.io.OutputStream;

public class ComponentWritableFile<T> implements WritableFile<T> {

  private final DataSource source;
  private final DataWriter<T> writer;

  public ComponentWritableFile(DataSource source, DataWriter<T> writer) {
    Parameters.assertNotNull(source);
    this.source = source;

    Parameters.assertNotNull(writer);
    this.writer = writer;
  }

  @Override
  public boolean writeAllowed() {
    return source.writeAllowed();
  }

  @Override
  public void write(T data) throws IOException {
    OutputStream out = source.getOutputStream();
    Throwable failure = null;
    try {
      writer.write(data, out);
    } catch (Throwable t) {
      failure = t;
      throw t;
    } finally {
      // If the write failed, an error from close is added as suppressed so the write failure stays
      // primary; after a successful write, a close failure propagates.
      if (out != null) {
        if (failure != null) {
          try {
            out.close();
          } catch (Throwable t) {
            failure.addSuppressed(t);
          }
        } else {
          out.close();
        }
      }
    }
  }

}
