/*
 * Static helpers that read or write a value by trying several readers or writers in turn against a
 * DataSource. Each attempt gets a fresh stream from the source, and that stream is closed
 * afterwards.
 */
package com.elrorio.util.io;

import com.elrorio.util.IOTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DataTools {

  @SafeVarargs
  public static <T> T read(DataSource source, DataReader<T>... readers) throws IOException {
    for (DataReader<T> reader : readers) {
      try {
        // Any Throwable, including one from getInputStream, moves on to the next reader. The cause
        // is dropped, and an empty reader list goes straight to the IOException.
        return read(source.getInputStream(), reader);
      } catch (Throwable e) {
        // do nothing - try next reader
      }
    }

    throw new IOException("Unsupported data format.");
  }

  @SafeVarargs
  public static <T> void write(T value, DataSource source, DataWriter<T>... writers) throws IOException {
    for (DataWriter<T> writer : writers) {
      try {
        write(value, source.getOutputStream(), writer);
        return;
      } catch (Throwable e) {
        // do nothing - try next writer
      }
    }

    throw new IOException("Unsupported data format.");
  }

  public static <T> T read(InputStream in, DataReader<T> reader) throws Exception {
    try {
      return reader.read(in);
    } finally {
      // The stream is closed whether or not the reader succeeds.
      IOTools.close(in);
    }
  }

  public static <T> void write(T value, OutputStream out, DataWriter<T> writer) throws IOException {
    try {
      writer.write(value, out);
    } finally {
      IOTools.close(out);
    }
  }

  private DataTools() {
  }
}
