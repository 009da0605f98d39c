/*
 * Reads a value from a data source by trying a list of readers in order, each on the stream the
 * source hands out for that attempt. The first reader that returns ends the search. If every
 * attempt fails, the last failure is turned into an IOException.
 */
package com.elrorio.util.io;

import com.elrorio.util.ExceptionTools;
import com.elrorio.util.Parameters;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public class ComponentReadableFile<T> implements ReadableFile<T> {

  private final DataSource source;
  private final List<DataReader<T>> readers;

  public ComponentReadableFile(DataSource source, List<DataReader<T>> readers) {
    Parameters.assertNotNull(source);
    this.source = source;

    Parameters.assertNotNull(readers);
    this.readers = readers;
  }

  @SafeVarargs
  public ComponentReadableFile(DataSource source, DataReader<T>... readers) {
    this(source, Arrays.asList(readers));
  }

  @Override
  public boolean readAllowed() {
    return source.readAllowed();
  }

  @Override
  public T read() throws IOException {
    Exception error = null;
    // Only Exceptions move on to the next reader; an Error from a reader leaves the loop at once.
    for (DataReader<T> reader : readers) {
      try {
        return read(reader);
      } catch (Exception e) {
        error = e;
      }
    }
    throw ExceptionTools.ioException(error);
  }

  /**
   * The stream is closed on every path. When the reader has already failed, a failure in close is
   * attached as suppressed, so the reader's exception is the one that propagates.
   */
  private T read(DataReader<T> reader) throws IOException {
    InputStream in = source.getInputStream();
    Throwable failure = null;
    try {
      return reader.read(in);
    } catch (Throwable t) {
      failure = t;
      throw t;
    } finally {
      if (in != null) {
        if (failure != null) {
          try {
            in.close();
          } catch (Throwable t) {
            failure.addSuppressed(t);
          }
        } else {
          in.close();
        }
      }
    }
  }

  @Override
  public String toString() {
    return "ComponentReadableFile {" +
           "source=" + source +
           ", readers=" + readers +
           '}';
  }

}
