/*
 * Builds a codec from a separate reader and writer, either of which may be null. Calling the
 * missing side throws IOException rather than failing on null, so a read-only or write-only codec
 * can still be passed where a full codec is expected.
 */
package com.elrorio.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ComponentCodec<T> implements DataCodec<T> {

  private final DataReader<T> reader;
  private final DataWriter<T> writer;

  public ComponentCodec(DataReader<T> reader, DataWriter<T> writer) {
    this.reader = reader;
    this.writer = writer;
  }

  @Override
  public void write(T value, OutputStream out) throws IOException {
    if (writer == null) {
      throw new IOException("Unsupported operation.");
    }
    writer.write(value, out);
  }

  @Override
  public T read(InputStream in) throws IOException {
    if (reader == null) {
      throw new IOException("Unsupported operation.");
    }
    return reader.read(in);
  }

  @Override
  public String toString() {
    return "ComponentCodec {" +
           "reader=" + reader +
           ", writer=" + writer +
           '}';
  }
}
