/*
 * Wraps an input stream and counts the bytes it delivers or skips, passing every other call
 * straight to the base stream.
 */
package com.elrorio.util.io;

import com.elrorio.util.Parameters;

import java.io.IOException;
import java.io.InputStream;

public class CountingInputStream extends InputStream {

  private final InputStream base;
  private long readBytes;

  public CountingInputStream(InputStream base) {
    Parameters.assertNotNull(base);
    this.base = base;
  }

  @Override
  public int read() throws IOException {
    int ret = base.read();
    // End of stream (-1) is not counted.
    if (ret != -1) {
      readBytes += 1;
    }
    return ret;
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    int read = base.read(buffer, offset, length);
    if (read != -1) {
      readBytes += read;
    }
    return read;
  }

  @Override
  public long skip(long n) throws IOException {
    long skipped = base.skip(n);
    // Skipped bytes count as consumed.
    readBytes += skipped;
    return skipped;
  }

  @Override
  public int available() throws IOException {
    return base.available();
  }

  @Override
  public void close() throws IOException {
    base.close();
  }

  @Override
  public void mark(int readlimit) {
    base.mark(readlimit);
  }

  @Override
  public void reset() throws IOException {
    // The count is not rewound, so bytes read again after reset are counted again.
    base.reset();
  }

  @Override
  public boolean markSupported() {
    return base.markSupported();
  }

  public long readBytes() {
    return readBytes;
  }

  @Override
  public String toString() {
    return "CountingInputStream {" +
           "base=" + base +
           ", readBytes=" + readBytes +
           '}';
  }
}
