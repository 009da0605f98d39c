/*
 * Growable byte accumulator with byte-sequence search and charset-based text checks. Each append
 * copies into the array after expand makes room. The bytes field counts the filled prefix, and
 * every read, search, comparison and hash uses only that prefix. The text comparisons decode the
 * whole content with the given charset and then compare strings.
 */
package com.elrorio.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Arrays;

public class ByteBuffer {

  private static final int DEFAULT_BUFFER_SIZE = 8096;

  private byte[] buffer;
  private int bytes;

  public ByteBuffer() {
    this(DEFAULT_BUFFER_SIZE);
  }

  public ByteBuffer(int size) {
    buffer = new byte[size];
    bytes = 0;
  }

  /**
   * Takes the given array as its content without copying it, so the buffer starts full and the
   * first non-empty append moves it into a new array.
   */
  public ByteBuffer(byte[] buffer) {
    this.buffer = buffer;
    bytes += buffer.length;
  }

  public void append(ByteBuffer buf) {
    byte[] data = buf.toByteArray();
    append(data);
  }

  public void append(byte[] buf, int offset, int len) {
    if (buf != null) {
      expand(bytes + len);
      for (int i = 0; i < len; i++) {
        buffer[bytes++] = buf[offset + i];
      }
    }
  }

  public void append(byte[] buf) {
    if (buf != null) {
      append(buf, 0, buf.length);
    }
  }

  public void append(byte b) {
    byte[] buf = new byte[1];
    buf[0] = b;
    append(buf, 0, buf.length);
  }

  public void append(String data, Charset encoding) {
    byte[] d = null;
    if (data != null) {
      if (encoding != null) {
        d = data.getBytes(encoding);
      } else {
        d = data.getBytes(Charset.defaultCharset());
      }
      append(d);
    }
  }

  public void append(char[] data) {
    for (int i = 0; i < data.length; i++) {
      append(data[i]);
    }
  }

  /**
   * Keeps only the low 8 bits of the char, so chars above 0xFF lose their high byte;
   * append(char[]) goes through this for each element.
   */
  public void append(char c) {
    byte b = (byte) c;
    append(b);
  }

  /**
   * Grows to 110% of the requested size, truncated: appending 5 bytes to 10 held bytes in a
   * 10-byte array asks for 15 and allocates 16.
   */
  private void expand(int size) {
    if (size > buffer.length) {
      byte[] tmp = new byte[(int) (size * 1.1)];
      System.arraycopy(buffer, 0, tmp, 0, bytes);
      buffer = tmp;
    }
  }

  public byte[] toByteArray() {
    byte[] data = new byte[bytes];
    System.arraycopy(buffer, 0, data, 0, bytes);
    return data;
  }

  public String toString() {
    return new String(buffer, 0, bytes, Charset.defaultCharset());
  }

  public String toString(Charset encoding) {
    return new String(buffer, 0, bytes, encoding);
  }

  public int length() {
    return bytes;
  }

  /**
   * Any failure, such as end before start or a range past the array, yields an empty buffer of
   * default capacity instead of an exception.
   */
  public ByteBuffer getBuffer(int start, int end) {
    int len = end - start;

    try {
      byte[] data = new byte[len];
      System.arraycopy(buffer, start, data, 0, len);
      return new ByteBuffer(data);
    } catch (Exception e) {
      return new ByteBuffer();
    }
  }

  public ByteBuffer getBuffer(int start) {
    return getBuffer(start, bytes);
  }

  public int indexOf(byte data, int begin) {
    byte[] b = new byte[1];
    b[0] = data;
    return indexOf(b, begin);
  }

  public int indexOf(byte data) {
    return indexOf(data, 0);
  }

  /**
   * On a mismatch after a partial match, i steps back by the match count, and the loop increment
   * resumes one past where that match began, so overlapping starts are found. For content "aab"
   * and pattern "ab", the match at 0 fails at 1, the scan resumes at 1 and returns 1. An empty
   * pattern throws ArrayIndexOutOfBoundsException once any byte is scanned.
   */
  public synchronized int indexOf(byte[] data, int begin) {
    int index = -1;
    int matches = 0;
    for (int i = begin; i < bytes; i++) {
      byte b = buffer[i];
      if (data[matches] == b) {
        matches++;
      } else {
        if (matches != 0) {
          i -= matches;
          matches = 0;
          continue;
        }
        if (data[matches] == b) {
          matches++;
        }
      }
      if (matches == data.length) {
        index = i - data.length + 1;
        break;
      }
    }
    return index;
  }

  public int indexOf(byte[] data) {
    return indexOf(data, 0);
  }

  public int indexOf(String str, Charset encoding, int begin) throws UnsupportedEncodingException {
    byte[] data = str.getBytes(encoding);
    return indexOf(data, begin);
  }

  /**
   * Without matchAll, any single byte of data found anywhere counts; with it, the whole sequence
   * must appear in order.
   */
  public boolean contains(byte[] data, boolean matchAll) {
    boolean contains = false;
    if (!matchAll) {
      for (int i = 0; i < data.length; i++) {
        if (indexOf(data[i]) != -1) {
          contains = true;
          break;
        }
      }
    } else {
      contains = indexOf(data) != -1;
    }

    return contains;
  }

  public boolean contains(byte[] data) {
    return contains(data, false);
  }

  public int indexOf(String str, Charset encoding) throws UnsupportedEncodingException {
    return indexOf(str, encoding, 0);
  }

  public boolean startsWith(String str, Charset encoding) throws UnsupportedEncodingException {
    String s = toString(encoding);
    return s.startsWith(str);
  }

  public boolean endsWith(String str, Charset encoding) throws UnsupportedEncodingException {
    String s = toString(encoding);
    return s.endsWith(str);
  }

  public boolean equals(String str, Charset encoding) throws UnsupportedEncodingException {
    String s = toString(encoding);
    return s.equals(str);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    ByteBuffer that = (ByteBuffer) o;

    // Lengths are compared first so that a mismatch returns before both contents are copied.
    if (bytes != that.bytes) {
      return false;
    }
    if (!Arrays.equals(toByteArray(), that.toByteArray())) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    int result = Arrays.hashCode(toByteArray());
    result = 31 * result + bytes;
    return result;
  }
}
