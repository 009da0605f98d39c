/*
 * Converts between Java chars and US-ASCII one character per call. Values up to 0x7F pass through
 * unchanged, while larger ones return 3 when encoding or 4 when decoding and write nothing. A 0
 * input writes only the terminator.
 */
package com.pelvonia.iconv;

class USASCIIConverter implements Converter {

  public USASCIIConverter(String strEncoding) {
    _strEncoding = strEncoding;
  }

  @Override
  public short toMultiByte(char c,  byte[] dst) {
    int i = 0;
    if ( c != 0 ) {
      if ( c > 0x00007F )
        return 3;
      dst[i++] = (byte) c;
    }
    dst[i] = 0;
    return 2;
  }

  @Override
  public short toWideChar(int c, char[] dst) {
    int i = 0;
    if ( c != 0 ) {
      if ( c > 0x007F )
        return 4;
      dst[i++] = (char) c;
    }
    dst[i] = 0;
    return 2;
  }

  @Override
  public void reset() {
  }

  @Override
  public String getName() {
    return _strEncoding;
  }

  private String _strEncoding;
}
