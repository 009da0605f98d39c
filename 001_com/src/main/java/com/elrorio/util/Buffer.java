/*
 * Growable byte array whose index marks the end of the content, with the rest of the array as
 * spare room. Appends, insert and set call allocate before they copy and move the index. Delete,
 * reset and setLength only move the index, so old bytes stay in place. getBuffer returns the live
 * array, and allocate may later replace it.
 */
package com.elrorio.util;

import java.nio.charset.Charset;

public class Buffer {

  private byte[] buffer;
  private int index;

  public Buffer(int capacity) {
    this.buffer = new byte[capacity];
    this.index = 0;
  }

  public byte[] getBuffer() {
    return buffer;
  }

  public int getLength() {
    return index;
  }

  public int getCapacity() {
    return buffer.length;
  }

  /**
   * Growing past capacity asks allocate for value - index bytes, which is enough to hold value
   * bytes; the extra length exposes whatever bytes the array already held there.
   */
  public void setLength(int value) {
    if (buffer.length < value) {
      allocate(value - index);
    }
    index = value;
  }

  public int available() {
    return (buffer.length - index);
  }

  /**
   * Grows only when free space does not exceed size, to 1.5 times the old length plus the
   * shortfall: length 10, index 8 and size 4 give needed 2 and an 18-byte array. Only the content
   * before index is copied.
   */
  public void allocate(int size) {
    if (available() > size) {
      return;
    }
    int needed = size - available();
    byte[] tmp = new byte[(int) ((buffer.length + needed) * 1.5)];
    System.arraycopy(buffer, 0, tmp, 0, index);
    buffer = tmp;
  }

  public void append(byte data) {
    allocate(1);
    buffer[index] = data;
    index++;
  }

  public void append(byte[] data, int off, int len) {
    allocate(len);
    System.arraycopy(data, off, buffer, index, len);
    index += len;
  }

  public void append(byte[] data) {
    append(data, 0, data.length);
  }

  /**
   * Insert a byte array data
   * @param index at which to insert the data
   * @param data the data to insert
   * @param off the start offset in array <code>data</code>
   * @param len the number of bytes to copy into buffer
   */
  public void insert(int index, byte[] data, int off, int len) {
    // Shifts the tail right by len and copies data into the gap, and the allocate request works
    // out to len. Inserting 3 bytes at 2 into 5 bytes moves bytes 2..4 to 5..7, giving a length of
    // 8.
    int dataEndIndex = index + len;
    int movedDataLength = this.index - index;
    int totalDataLength = len + movedDataLength;

    allocate(index + totalDataLength - this.index);

    System.arraycopy(buffer, index, buffer, dataEndIndex, movedDataLength);
    System.arraycopy(data, off, buffer, index, len);
    this.index += len;
  }

  public byte get(int index) {
    return buffer[index];
  }

  /**
   * An index at or past the length appends at the current end rather than at that index.
   */
  public void set(byte data, int index) {
    if (index < this.index) {
      buffer[index] = data;
    } else {
      append(data);
    }
  }

  /**
   * The length becomes index + len even when that is shorter, so writing 3 bytes at 2 into 10
   * bytes leaves a length of 5.
   */
  public void set(byte[] buf, int offset, int len, int index) {
    int needed = len - (this.index - index);
    if (needed > 0) {
      this.allocate(needed);
    }
    System.arraycopy(buf, offset, buffer, index, len);
    this.index = index + len;
  }

  public boolean startsWith(byte[] data) {
    if (getLength() < data.length) {
      return false;
    }

    for (int i = 0; i < data.length; ++i) {
      if (data[i] != get(i)) {
        return false;
      }
    }

    return true;
  }

  public boolean endsWith(byte[] data) {
    if (getLength() < data.length) {
      return false;
    }

    for (int i = 0, j = getLength() - data.length; i < data.length; ++i, ++j) {
      if (data[i] != get(j)) {
        return false;
      }
    }

    return true;
  }

  public int indexOf(byte value) {
    for (int i = 0; i < index; i++) {
      if (value == buffer[i]) {
        return i;
      }
    }
    return -1;
  }

  public int lastIndexOf(byte value) {
    final int beginIndex = index - 1;
    for (int i = beginIndex; i >= 0; i--) {
      if (value == buffer[i]) {
        return i;
      }
    }
    return -1;
  }

  public void delete(int startIndex) {
    this.index = startIndex;
  }

  /**
   * Moves the bytes from endIndex (exclusive) down to startIndex and shortens the length by the
   * removed count.
   */
  public void delete(int startIndex, int endIndex) {
    System.arraycopy(buffer, endIndex, buffer, startIndex, index - endIndex);
    index -= endIndex - startIndex;
  }

  public void reverse() {
    byte tmp;
    for (int i = 0, j = index - 1; i < j; i++, j--) {
      tmp = buffer[i];
      buffer[i] = buffer[j];
      buffer[j] = tmp;
    }
  }

  public void reset() {
    index = 0;
  }

  public byte[] toByteArray(int offset, int length) {
    byte[] ret = new byte[length];
    System.arraycopy(buffer, offset, ret, 0, ret.length);
    return ret;
  }

  public byte[] toByteArray() {
    return toByteArray(0, index);
  }

  public String toString(int offset, int len, Charset charset) {
    return new String(buffer, offset, len, charset);
  }

  public String toString(int offset, Charset charset) {
    return toString(offset, getLength() - offset, charset);
  }

  public String toString(Charset charset) {
    return toString(0, getLength(), charset);
  }
}
