/*
 * Splits a ByteBuffer into tokens as an Enumeration, with pos as the read cursor into a snapshot
 * of the bytes taken at construction. By default any whitespace byte ends a token. With matchAll,
 * the whole delimiter array is one separator, searched for in the live buffer. With skip, empty
 * tokens from adjacent delimiters are passed over.
 */
package com.elrorio.util;

import java.util.Enumeration;

public class ByteBufferTokenizer implements Enumeration {
  private ByteBuffer buffer = null;
  private byte[] data = null;
  private static final byte SPACE = (byte) 0x20;
  private static final byte TAB = (byte) 0x09;
  private static final byte LF = (byte) 0x0A;
  private static final byte CR = (byte) 0x0D;
  private static final byte FF = (byte) 0x0C;
  private int pos = 0;

  private byte[] delimiter = {SPACE, TAB, LF, CR, FF};
  private boolean matchAll = false;
  private boolean skip = true;

  public ByteBufferTokenizer(ByteBuffer buffer) {
    this.buffer = buffer;
    this.data = buffer.toByteArray();
  }

  public ByteBufferTokenizer(ByteBuffer buffer, byte[] delimiter) {
    this(buffer);
    this.delimiter = delimiter;
  }

  public ByteBufferTokenizer(ByteBuffer buffer, byte[] delimiter, boolean matchAll) {
    this(buffer, delimiter);
    this.matchAll = matchAll;
  }

  public ByteBufferTokenizer(ByteBuffer buffer, byte[] delimiter, boolean matchAll, boolean skip) {
    this(buffer, delimiter, matchAll);
    this.skip = skip;
  }

  public int getPosition() {
    return pos;
  }

  public int getLength() {
    return data.length;
  }

  /**
   * True while unread bytes remain, even if all of them are delimiters: after "a" is read from "a
   * ", the next call still yields an empty token.
   */
  public boolean hasMoreElements() {
    return pos < data.length;
  }

  public Object nextElement() {
    return nextElement(true);
  }

  private ByteBuffer nextElement(boolean increment) {
    ByteBuffer next = new ByteBuffer();

    if (!matchAll) {
      // Each byte read, the delimiter included, advances pos, so the next call starts just after
      // the delimiter.
      for (int i = pos; i < data.length; i++) {
        byte b = data[i];

        if (increment) {
          pos++;
        }
        if (isDelimiter(b)) {
          break;
        } else {
          next.append(b);
        }
      }
    } else {
      int index = buffer.indexOf(delimiter, pos);

      if (index != -1) {
        next = buffer.getBuffer(pos, index);

        if (increment) {
          pos = index + delimiter.length;
        }
      } else {
        next = buffer.getBuffer(pos);
        pos = data.length;
      }
    }

    // With skip, an empty token triggers another read unless the end is reached, in which case the
    // empty token is returned.
    if (next.length() == 0) {
      if (skip) {
        if (pos >= data.length) {
          return next;
        }
        return nextElement(increment);
      } else {
        return next;
      }
    }

    return next;
  }

  private boolean isDelimiter(byte data) {
    boolean isDelimiter = false;
    for (int i = 0; i < delimiter.length; i++) {
      byte b = delimiter[i];
      if (b == data) {
        isDelimiter = true;
        break;
      }
    }
    return isDelimiter;
  }

  public ByteBuffer nextToken() {
    return nextElement(true);
  }

  /**
   * Reads ahead until an empty token and then restores pos. Without skip, counting stops at the
   * first empty token, so "a  b" counts 1 token, but 2 with skip.
   */
  public int countTokens() {
    int count = 0;
    ByteBuffer next = null;

    int currentPosition = pos;

    while (true) {
      next = nextElement(true);
      byte[] data = next.toByteArray();

      if (data.length == 0) {
        pos = currentPosition;
        break;
      }
      count++;
    }

    return count;
  }
}
