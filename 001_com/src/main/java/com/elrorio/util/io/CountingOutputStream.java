/*
 * Wraps an output stream and counts the bytes handed to it, passing flush and close through
 * unchanged.
 */
package com.elrorio.util.io;

import com.elrorio.util.Parameters;

import java.io.IOException;
import java.io.OutputStream;

public class CountingOutputStream extends OutputStream {

  private final OutputStream base;
  private long writtenBytes;

  public CountingOutputStream(OutputStream base) {
    Parameters.assertNotNull(base);
    this.base = base;
  }

  @Override
  public void write(int b) throws IOException {
    base.write(b);
    // Counted only after the base write returns, so a write that throws adds nothing.
    writtenBytes += 1;
  }

  @Override
  public void write(byte[] data, int offset, int length) throws IOException {
    base.write(data, offset, length);
    // Whole-array writes reach this method through OutputStream, so they are counted once here.
    writtenBytes += length;
  }

  @Override
  public void flush() throws IOException {
    base.flush();
  }

  @Override
  public void close() throws IOException {
    base.close();
  }

  public long writtenBytes() {
    return writtenBytes;
  }

  @Override
  public String toString() {
    return "CountingOutputStream {" +
           "base=" + base +
           ", writtenBytes=" + writtenBytes +
           '}';
  }
}
