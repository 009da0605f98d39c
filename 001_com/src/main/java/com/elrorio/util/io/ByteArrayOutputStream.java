/*
 * Collects written bytes into a growable array whose first position bytes are the content, and
 * lets callers read, move or replace that array directly. Every write and every position change
 * goes through adjustBuffer, which grows the array to at least double its size when needed.
 * Because of this, buffer() can return a different array after a write.
 */
package com.elrorio.util.io;

import com.elrorio.util.ArrayTools;
import com.elrorio.util.Parameters;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class ByteArrayOutputStream extends OutputStream {

  public static final int DEFAULT_SIZE = 128;

  private byte[] buffer;
  private int position;

  public ByteArrayOutputStream(byte[] buffer, int position) {
    Parameters.assertNotNull(buffer);
    this.buffer = buffer;
    // position may equal buffer.length, which means the array is full and the next write grows it.
    Parameters.assertInRangeInclusive(position, 0, buffer.length, "Bad position.");
    this.position = position;
  }

  public ByteArrayOutputStream(byte[] buffer) {
    this(buffer, 0);
  }

  public ByteArrayOutputStream(int size) {
    this(new byte[size]);
  }

  public ByteArrayOutputStream() {
    this(DEFAULT_SIZE);
  }

  public ByteArrayOutputStream put(byte[] buffer, int offset) {
    // Replaces the array and the position with no checks.
    this.buffer = buffer;
    this.position = offset;
    return this;
  }

  @Override
  public void write(int data) {
    int newPosition = position + 1;
    adjustBuffer(newPosition);

    buffer[position] = (byte) data;
    position = newPosition;
  }

  @Override
  public void write(byte[] data, int offset, int length) {
    int newPosition = position + length;
    adjustBuffer(newPosition);

    System.arraycopy(data, offset, buffer, position, length);
    position = newPosition;
  }

  @Override
  public void close() {
  }

  /**
   * Only indexes 0 up to position hold content; the rest of the array holds leftover bytes.
   */
  public byte[] buffer() {
    return buffer;
  }

  public int position() {
    return position;
  }

  public ByteArrayOutputStream position(int value) {
    Parameters.assertGreaterOrEqual(value, 0, "Bad position.");
    adjustBuffer(value);
    position = value;
    return this;
  }

  /**
   * Keeps the bytes from startPosition to position and moves them to the front; e.g. position 10
   * and startPosition 4 copies 6 bytes to index 0 and sets position to 6.
   */
  public ByteArrayOutputStream relocate(int startPosition) {
    if (startPosition == 0) {
      return this;
    }

    int length = position - startPosition;
    if (length == 0) {
      reset();
    } else {
      ArrayTools.copy(buffer, startPosition, buffer, 0, length);
      position = length;
    }

    return this;
  }

  public ByteArrayOutputStream reset() {
    position = 0;
    return this;
  }

  public void writeTo(OutputStream out) throws IOException {
    out.write(buffer, 0, position);
  }

  public byte[] toByteArray() {
    return ArrayTools.copy(buffer, 0, position);
  }

  public boolean isEmpty() {
    return position == 0;
  }

  public String toString(Charset charset) throws UnsupportedEncodingException {
    return new String(buffer, 0, position, charset);
  }

  @Override
  public String toString() {
    return "ByteArrayOutputStream {" +
           "buffer.length=" + buffer.length +
           ", position=" + position +
           '}';
  }

  private void adjustBuffer(int requiredLength) {
    if (requiredLength > buffer.length) {
      // Doubling keeps repeated small writes cheap; e.g. length 128, position 120 and a 20-byte
      // write need 140, so the array grows to 256. Only the first position bytes are carried over,
      // so after growth the bytes past the old position read as zero.
      int newLength = Math.max(buffer.length * 2, requiredLength);
      buffer = ArrayTools.copy(buffer, 0, new byte[newLength], 0, position);
    }
  }

}
