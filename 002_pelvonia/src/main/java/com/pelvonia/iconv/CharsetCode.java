package com.pelvonia.iconv;

/**
 * One direction of a code table taken from a Java platform charset: decoding maps a one- or
 * two-byte code to a character, encoding a character to a code. 0 means "no mapping". The whole
 * table is built on first use.
 */
class CharsetCode extends GetCode {

  /**
   * @param strCharset the platform charset name
   * @param bDecode true for code to character, false for character to code
   */
  CharsetCode(String strCharset, boolean bDecode) {
    _strCharset = strCharset;
    _bDecode = bDecode;
  }

  @Override
  int getCode(int c) {
    if (c <= 0 || c > 0xFFFF)
      return 0;
    return table()[c] & 0xFFFF;
  }

  private synchronized short[] table() {
    if (_table == null)
      _table = _bDecode ? CodeTables.mb2uni(_strCharset, 0, 0xFFFF)
                        : CodeTables.uni2mb(_strCharset, 0, 0xFFFF);
    return _table;
  }

  private final String _strCharset;
  private final boolean _bDecode;
  private short[] _table;
}
