/*
 * Encodes and decodes UTF-8 by hand with bit arithmetic, taking one UTF-16 unit or one byte per
 * call. Encoding keeps a pending high surrogate in _cHigh. Decoding keeps the partial code point
 * in _nCode, the continuation bytes still due in _nRemain, and in _nMin the smallest value the
 * chosen sequence length may carry. reset clears the pending state, and a 0 byte calls it.
 */
package com.pelvonia.iconv;

/**
 * UTF-8 converter. A character outside the BMP arrives as a surrogate pair: the high half is kept
 * until the low half comes, and decoding one gives both halves.
 */
class UTF8Converter implements Converter {

  public UTF8Converter(String strEncoding) {
    _strEncoding = strEncoding;
  }

  @Override
  public short toMultiByte(char c, byte[] dst) {
    int i = 0;
    if (c != 0) {
      if (Character.isHighSurrogate(c)) {
        // Nothing is written until the low half arrives.
        _cHigh = c;
        dst[0] = 0;
        return 2;
      }
      int cp = c;
      if (Character.isLowSurrogate(c)) {
        if (_cHigh == 0) {
          dst[0] = 0;
          return 4;
        }
        cp = Character.toCodePoint(_cHigh, c);
        _cHigh = 0;
      }
      // Example: U+00E9 takes the two-byte branch, giving 0xC0 | (0xE9 >> 6) = 0xC3, then 0x80 |
      // (0xE9 & 0x3F) = 0xA9.
      if (cp < 0x80) {
        dst[i++] = (byte) cp;
      } else if (cp < 0x800) {
        dst[i++] = (byte) (0xC0 | (cp >> 6));
        dst[i++] = (byte) (0x80 | (cp & 0x3F));
      } else if (cp < 0x10000) {
        dst[i++] = (byte) (0xE0 | (cp >> 12));
        dst[i++] = (byte) (0x80 | ((cp >> 6) & 0x3F));
        dst[i++] = (byte) (0x80 | (cp & 0x3F));
      } else {
        dst[i++] = (byte) (0xF0 | (cp >> 18));
        dst[i++] = (byte) (0x80 | ((cp >> 12) & 0x3F));
        dst[i++] = (byte) (0x80 | ((cp >> 6) & 0x3F));
        dst[i++] = (byte) (0x80 | (cp & 0x3F));
      }
    }
    dst[i] = 0;
    return 2;
  }

  @Override
  public short toWideChar(int c, char[] dst) {
    c &= 0xFF;
    if (c == 0) {
      reset();
      dst[0] = 0;
      return 2;
    }
    if (_nRemain == 0) {
      if (c < 0x80) {
        dst[0] = (char) c;
        dst[1] = 0;
        return 2;
      }
      // 0xC0 and 0xC1 are left out because they can only start overlong two-byte forms, and leads
      // above 0xF4 would exceed U+10FFFF. Stray continuation bytes 0x80 to 0xBF also fall to the
      // else branch.
      if (c >= 0xC2 && c <= 0xDF) {
        _nCode = c & 0x1F;
        _nRemain = 1;
        _nMin = 0x80;
      } else if (c >= 0xE0 && c <= 0xEF) {
        _nCode = c & 0x0F;
        _nRemain = 2;
        _nMin = 0x800;
      } else if (c >= 0xF0 && c <= 0xF4) {
        _nCode = c & 0x07;
        _nRemain = 3;
        _nMin = 0x10000;
      } else {
        dst[0] = 0;
        return 4;
      }
      dst[0] = 0;
      return 1;
    }
    if ((c & 0xC0) != 0x80) {
      reset();
      dst[0] = 0;
      return 4;
    }
    // Example: for E2 82 AC, _nCode starts at 0x02, becomes (0x02 << 6) | 0x02 = 0x82, then (0x82
    // << 6) | 0x2C = 0x20AC. This passes the 0x800 minimum and is returned as one char.
    _nCode = (_nCode << 6) | (c & 0x3F);
    if (--_nRemain > 0) {
      dst[0] = 0;
      return 1;
    }
    int cp = _nCode;
    // Overlong forms, surrogate code points and values past U+10FFFF are invalid.
    if (cp < _nMin || (cp >= 0xD800 && cp <= 0xDFFF) || cp > 0x10FFFF) {
      // _nRemain is already 0 here, so the next byte starts a fresh sequence.
      dst[0] = 0;
      return 4;
    }
    int i = 0;
    if (cp >= 0x10000) {
      dst[i++] = Character.highSurrogate(cp);
      dst[i++] = Character.lowSurrogate(cp);
    } else {
      dst[i++] = (char) cp;
    }
    dst[i] = 0;
    return 2;
  }

  @Override
  public void reset() {
    _nRemain = 0;
    _nCode = 0;
    _cHigh = 0;
  }

  @Override
  public String getName() {
    return _strEncoding;
  }

  private String _strEncoding;
  private int _nRemain = 0;
  private int _nCode = 0;
  private int _nMin = 0;
  private char _cHigh = 0;
}
