/*
 * Reads from a caller's byte array range without copying it, tracking the next offset and the
 * bytes left. put swaps in a new range at any time and drops whatever was unread, and once the
 * remaining length reaches 0 every read returns -1.
 */
package com.elrorio.util.io;

import com.elrorio.util.Parameters;

import java.io.InputStream;

public class ByteArrayInputStream extends InputStream {

  private final byte[] oneByteBuffer = new byte[1];

  private byte[] buffer;
  private int offset;
  private int length;

  public static ByteArrayInputStream empty() {
    return new ByteArrayInputStream(new byte[0]);
  }

  public ByteArrayInputStream(byte[] data, int offset, int length) {
    put(data, offset, length);
  }

  public ByteArrayInputStream(byte[] data) {
    this(data, 0, data.length);
  }

  public void put(byte[] data, int offset, int length) {
    Parameters.assertNotNull(data);
    // The array is kept by reference, so later changes to it show up in bytes not yet read.
    this.buffer = data;
    this.offset = offset;
    this.length = length;
  }

  @Override
  public int read() {
    int read;
    do {
      read = read(oneByteBuffer);
    } while (read == 0);
    return read != -1 ? oneByteBuffer[0] & 0xFF : -1;
  }

  @Override
  public int read(byte[] buffer) {
    return read(buffer, 0, buffer.length);
  }

  @Override
  public int read(byte[] buffer, int offset, int length) {
    if (this.length == 0) {
      return -1;
    }

    // E.g. with 5 bytes left, a request for 8 copies 5, and the next call returns -1.
    length = Math.min(length, this.length);

    System.arraycopy(this.buffer, this.offset, buffer, offset, length);

    this.offset += length;
    this.length -= length;

    return length;
  }

  @Override
  public int available() {
    return length;
  }

  @Override
  public void close() {
  }

  @Override
  public String toString() {
    return "ByteArrayInputStream {" +
           "buffer.length=" + buffer.length +
           ", offset=" + offset +
           ", length=" + length +
           '}';
  }
}
