/*
 * Joins a readable file and a writable file into one DataFile, sending read calls to the first and
 * write calls to the second. The source-and-codec constructor builds both halves over the same
 * source, using the codec as the only reader and as the writer.
 */
package com.elrorio.util.io;

import com.elrorio.util.Parameters;

import java.io.IOException;

public class ComponentFile<T> implements DataFile<T> {

  public static <T> ComponentFile<T> fileFor(DataSource source, DataCodec<T> codec) {
    return new ComponentFile<>(source, codec);
  }

  private final ComponentReadableFile<T> readableFile;
  private final ComponentWritableFile<T> writableFile;

  public ComponentFile(ComponentReadableFile<T> readableFile, ComponentWritableFile<T> writableFile) {
    Parameters.assertNotNull(readableFile);
    this.readableFile = readableFile;

    Parameters.assertNotNull(writableFile);
    this.writableFile = writableFile;
  }

  public ComponentFile(DataSource source, DataCodec<T> codec) {
    this(new ComponentReadableFile<T>(source, codec), new ComponentWritableFile<T>(source, codec));
  }

  @Override
  public boolean writeAllowed() {
    return writableFile.writeAllowed();
  }

  @Override
  public boolean readAllowed() {
    return readableFile.readAllowed();
  }

  @Override
  public void write(T data) throws IOException {
    writableFile.write(data);
  }

  @Override
  public T read() throws IOException {
    return readableFile.read();
  }

}
