package com.pelvonia.asteria.net.util;

import java.io.UnsupportedEncodingException;

/**
 *
 * Byte array class for net package.
 *
 */
public class ByteArray {

  /**
   * A view over a buffer that may be shared. _offset and _length select the bytes, and subbyte
   * hands out views into the same buffer without copying.
   */
  private byte[] _buffer;
  private int _offset;
  private int _length;

  /**
   * Shared empty instance of length 0.
   */
  public static final ByteArray NullByteArray = new ByteArray(new byte[0]);

  /**
   * Creates new ByteArray.
   *
   * @param  buffer         byte array.
   * @exception IndexOutOfBoundsException
   */
  public ByteArray(byte[] buffer) {
    this(buffer, 0, buffer.length);
  }
  /**
   * Creates new ByteArray.
   *
   * @param  buffer         byte array.
   * @param  offset         offset
   * @param  length         length
   * @exception IndexOutOfBoundsException
   */
  public ByteArray(byte[] buffer, int offset, int length) {
    // Rejects a length that would run past the end of buffer; for example, offset 8 and length 4
    // on a 10-byte buffer throws.
    if (length>(buffer.length-offset)) {
      throw new ArrayIndexOutOfBoundsException(length);
    }
    _buffer = buffer;
    _offset = offset;
    _length = length;
  }

  /**
   * Gets length of byte array.
   *
   * @return length
   */
  public int length() {
    return _length;
  }

  /**
   * Concats an Byte Array to last of this byte array.
   */
  public ByteArray add(ByteArray b) {
    // Both ranges are copied into a fresh buffer, so the result shares nothing with either
    // operand.
    byte[] buffer = new byte[_length + b._length];
    System.arraycopy(_buffer, _offset, buffer, 0, _length);
    System.arraycopy(b._buffer, b._offset, buffer, _length, b._length);
    return new ByteArray(buffer);
  }

  /**
   * Gets a byte at specified index.
   *
   * @exception ArrayIndexOutOfBoundsException
   */
  public byte byteAt(int index) {
    // The index is relative to this view, not to the underlying buffer.
    if (index<0 || index>=_length) {
      throw new ArrayIndexOutOfBoundsException(index);
    }
    return _buffer[_offset+index];
  }

  /**
   * Finds last specified byte in this byte array.
   *
   * @return -1 if not found, otherwise index of found element.
   */
  public int lastIndexOf(byte b) {
    // On an empty array fromIndex is -1, and the search returns -1 at once.
    return lastIndexOf(b, _length-1);
  }
  /**
   * Finds last specified byte in this byte array.
   *
   * @return -1 if not found, otherwise index of found element.
   */
  public int lastIndexOf(byte b, int fromIndex) {
    int min = _offset;
    // A fromIndex past the end is clamped to the last byte. The found position is turned back into
    // a view-relative index.
    for (int i=_offset+((fromIndex>=_length)?(_length-1):(fromIndex));i>=min;--i) {
      if (_buffer[i]==b) {
        return i-_offset;
      }
    }
    return -1;
  }

  /**
   * Returns the index within this byte array of the first occurrence of a specified byte.
   *
   * @return -1 if not found, otherwise index of found element.
   */
  public int indexOf(byte b) {
    return indexOf(b, 0);
  }
  /**
   * Returns the index within this byte array of the first occurrence of a specified byte.
   *
   * @return -1 if not found, otherwise index of found element.
   */
  public int indexOf(byte b, int startIndex) {
    // A negative start is treated as 0. A start at or past the end finds nothing.
    if (startIndex<0) {
      startIndex = 0;
    } else if (startIndex>=_length) {
      return -1;
    }
    int max = _offset+_length;
    for (int i=_offset+startIndex;i<max;++i) {
      if (_buffer[i]==b) {
        return i-_offset;
      }
    }
    return -1;
  }

  /**
   * Returns the index within this byte array of the first occurrence of a specified byte array.
   *
   * @return -1 if not found, otherwise index of found element.
   */
  public int indexOf(byte[] ba) {
    return indexOf(ba, 0);
  }
  /**
   * Returns the index within this byte array of the first occurrence of a specified byte array.
   *
   * @return -1 if not found, otherwise index of found element.
   */
  public int indexOf(byte[] ba, int startIndex) {
    // An empty needle matches at the start index, or at _length when the start is past the end.
    if (startIndex>=_length) {
      return (ba.length==0)?_length:-1;
    } else if (startIndex<0) {
      startIndex = 0;
    }
    if (ba.length==0) {
      return startIndex;
    }
    byte first = ba[0];
    int i = _offset+startIndex;
    // max is the last position where the whole needle still fits; for example, length 10 and a
    // 3-byte needle give _offset+7.
    int max = _offset+(_length-ba.length);
outside_loop:
    while (true) {
      // look for the first byte
      while ((i<=max)&&(_buffer[i]!=first)) {
        ++i;
      }
      if (i>max) {
        return -1;
      }
      // Compares the rest of the needle after its first byte. On a mismatch the search resumes one
      // byte after the candidate.
      for (int j=i+1,end=j+ba.length-1,k=1;j<end;) {
        if (_buffer[j++]!=ba[k++]) {
          ++i;
          continue outside_loop;
        }
      }
      return i-_offset;
    }
  }

  /**
   * Tests if this byte array starts with the specified prefix beginning at the specified offset.
   *
   * @param  prefix  the prefix.
   * @param  offset  where to begin looking in this byte array.
   */
  public boolean startsWith(byte[] prefix, int offset) {
    // A negative offset, or a prefix that would run past the end, gives false rather than an
    // exception.
    if (offset<0 || offset>(_length-prefix.length)) {
      return false;
    }
    int to = _offset+offset;
    int po = 0;
    int pc = prefix.length;
    while(--pc>=0) {
      if (_buffer[to++]!=prefix[po++]) {
        return false;
      }
    }
    return true;
  }
  public boolean startsWith(byte[] prefix) {
    return startsWith(prefix, 0);
  }

  public boolean endsWith(byte[] suffix) {
    // A suffix longer than this array gives a negative offset, and so false.
    return startsWith(suffix, _length-suffix.length);
  }

  /**
   * Replace byte array.
   */
  public ByteArray replace(byte oldChar, byte newChar) {
    // Returns this when nothing would change. Otherwise it returns a fresh copy with every oldChar
    // replaced.
    if (oldChar!=newChar) {
      int length = _length;
      int i = -1;
      int offset = _offset;
      // Finds the first occurrence, so the bytes before it can be copied as they are.
      while(++i<length && _buffer[offset+i]!=oldChar) {}
      if (i<length) {
        byte[] buffer = new byte[length];
        for (int j=0;j<i;++j) {
          buffer[j] = _buffer[offset+j];
        }
        while (i<length) {
          byte b = _buffer[offset+i];
          buffer[i++] = (b==oldChar?newChar:b);
        }
        return new ByteArray(buffer);
      }
    }
    return this;
  }

  /**
   * Returns a new ByteArray that contains a subbyte array of this ByteArray.
   *
   * @param  beginIndex - the beginning index, inclusive.
   * @exception ArrayIndexOutOfBoundsException - if the beginIndex is negative, or endIndex is larger than the length of this ByteArray object, or beginIndex is larger than endIndex.
   */
  public ByteArray subbyte(int beginIndex) {
    return subbyte(beginIndex, _length);
  }
  /**
   * Returns a new ByteArray that contains a subbyte array of this ByteArray.
   *
   * @param  beginIndex - the beginning index, inclusive.
   * @param  endIndex - the ending index, exclusive.
   * @exception ArrayIndexOutOfBoundsException - if the beginIndex is negative, or endIndex is larger than the length of this ByteArray object, or beginIndex is larger than endIndex.
   */
  public ByteArray subbyte(int beginIndex, int endIndex) {
    if (beginIndex<0) {
      throw new ArrayIndexOutOfBoundsException(beginIndex);
    } else if (endIndex>_length) {
      throw new ArrayIndexOutOfBoundsException(endIndex);
    } else if (beginIndex>endIndex) {
      // The exception carries the negative span endIndex-beginIndex.
      throw new ArrayIndexOutOfBoundsException(endIndex-beginIndex);
    } else {
      // The full range returns this object itself. Other ranges share the buffer instead of
      // copying it.
      return (beginIndex==0 && endIndex==_length)?this:new ByteArray(_buffer, _offset+beginIndex, endIndex-beginIndex);
    }
  }

  /**
   * Returns a new string that contains a subsequence of bytes currently contained in this character sequence. The substring begins at the specified index and extends to the end of this sequence.
   *
   * @param  beginIndex - the beginning index, inclusive.
   * @exception ArrayIndexOutOfBoundsException - if beginIndex is negative or larger than the length of this character sequence
   */
  public String substring(int beginIndex) {
    return substring(beginIndex, "utf-8");
  }
  /**
   * Returns a new string that contains a subsequence of bytes currently contained in this character sequence. The substring begins at the specified index and extends to the end of this sequence.
   *
   * @param  beginIndex - the beginning index, inclusive.
   * @exception ArrayIndexOutOfBoundsException - if beginIndex is negative or larger than the length of this character sequence
   */
  public String substring(int beginIndex, String encoding) {
    return substring(beginIndex, _length, encoding);
  }
  /**
   * Returns a new string that contains a subsequence of bytes currently contained in this character sequence. The substring begins at the specified beginIndex and extends to the character at index endIndex - 1.
   *
   * @param  beginIndex - the beginning index, inclusive.
   * @param  endIndex - the ending index, exclusive.
   * @exception ArrayIndexOutOfBoundsException - if the beginIndex is negative, or endIndex is larger than the length of this ByteArray object, or beginIndex is larger than endIndex.
   */
  public String substring(int beginIndex, int endIndex) {
    return substring(beginIndex, endIndex, "utf-8");
  }
  /**
   * Returns a new string that contains a subsequence of bytes currently contained in this character sequence. The substring begins at the specified beginIndex and extends to the character at index endIndex - 1.
   *
   * @param  beginIndex - the beginning index, inclusive.
   * @param  endIndex - the ending index, exclusive.
   * @exception ArrayIndexOutOfBoundsException - if the beginIndex is negative, or endIndex is larger than the length of this ByteArray object, or beginIndex is larger than endIndex.
   */
  public String substring(int beginIndex, int endIndex, String encoding) {
    if (beginIndex<0) {
      throw new ArrayIndexOutOfBoundsException(beginIndex);
    } else if (endIndex>_length) {
      throw new ArrayIndexOutOfBoundsException(endIndex);
    } else if (beginIndex>endIndex) {
      throw new ArrayIndexOutOfBoundsException(endIndex-beginIndex);
    } else {
      // An unsupported encoding name yields an empty string instead of an exception.
      try {
        return new String(_buffer, _offset+beginIndex, endIndex-beginIndex, encoding);
      } catch(UnsupportedEncodingException e) {
      }
    }
    /* reached only if exception. */
    return "";
  }

  /**
   * Convert byte array which represents the contents of this object.
   *
   * @return byte[] object; the internal buffer itself if this object covers all of it.
   */
  public byte[] toByteArray() {
    // When the view covers the whole buffer, the buffer itself is returned, and writes to it alter
    // this object. Otherwise a copy is returned.
    if (_offset==0 && _length==_buffer.length) {
      return _buffer;
    }
    byte[] result = new byte[_length];
    System.arraycopy(_buffer, _offset, result, 0, _length);
    return result;
  }

  /**
   * String representation of this object.
   * Convert to String from bytes.
   *
   * @exception NullPointerException
   */
  public String toString(String encoding) throws UnsupportedEncodingException {
    return new String(toByteArray(), encoding);
  }
  @Override
  public String toString() {
    try {
      // Decodes as UTF-8, and gives an empty string if that charset is refused.
      return toString("utf-8");
    } catch(UnsupportedEncodingException e) {
      return "";
    }
  }
  @Override
  public boolean equals(Object o) {
    // Equal to another ByteArray, or to a raw byte[], holding the same bytes. Offsets into the
    // underlying buffers do not matter.
    if (this==o) return true;
    if (o instanceof ByteArray) {
      if (_length==((ByteArray)o)._length) {
        for (int i=0,offset=_offset,aoffset=((ByteArray)o)._offset;i<_length;++i) {
          if (_buffer[offset++]!=((ByteArray)o)._buffer[aoffset++]) {
            return false;
          }
        }
        return true;
      }
    } else if (o instanceof byte[]) {
      if (_length==((byte[])o).length) {
        for (int i=0,offset=_offset;i<_length;++i) {
          if (_buffer[offset++]!=((byte[])o)[i]) {
            return false;
          }
        }
        return true;
      }
    }
    return false;
  }

  public String dump() {
    // Capacity allows about three characters per byte plus the surrounding text.
    StringBuilder buffer = new StringBuilder(_length*3+16);
    buffer.append("ByteArray{");
    for (int i=0;i<_length;++i) {
      if (i!=0) {
        buffer.append(',');
      }
      buffer.append(String.format("%02x", _buffer[_offset+i] & 0xff));
    }
    buffer.append('}');
    return buffer.toString();
  }

}
