package com.pelvonia.iconv;

/** 
* 文字のエンコードを行う関数を含むクラス
*/
class SJISConverterEx extends ShiftJISConverter {

  /**
   * Creates a converter object
   * @param strEncoding - an encoding of the converter
   */
  public SJISConverterEx(String strEncoding) {
    super(strEncoding);
  }

  /**
   * Convert unicode string to ASCII or double-byte(MBCS string)
   * @param c Unicode string
   * @param strDst ASCII or double-byte(MBCS string)
   * @return Status
   */
  @Override
  public short toMultiByte(char c, byte[] strDst) {
    // These four characters skip the table and get fixed bytes. Backslash and tilde stay single
    // bytes 0x5C and 0x7E. U+2014 becomes 0x81 0x5C, and U+FF3C becomes 0x81 0x5F.
    switch(c) {
      case '\\':
        strDst[0] = (byte)0x5C;
        strDst[1] = 0;
        return 2;
      case '~':
        strDst[0] = (byte)0x7E;
        strDst[1] = 0;
        return 2;
      case 0x2014:
        strDst[0] = (byte)0x81;
        strDst[1] = (byte)0x5C;
        strDst[2] = 0;
        return 2;
      case 0xFF3C:
        strDst[0] = (byte)0x81;
        strDst[1] = (byte)0x5F;
        strDst[2] = 0;
        return 2;
    }
    return super.toMultiByte(c, strDst);
  }

  /**
   * Convert ASCII or double-byte(MBCS) string to Unicode string
   * @param c ASCII or double-byte(MBCS string)
   * @param strDst Unicode string
   * @return Status
   */
  @Override
  public short toWideChar(int c, char[] strDst) {
    // Same lead-byte handling as MultiByteConverter.toWideChar. A change to pairing there must be
    // repeated here.
    int i = 0;
    int n;
    if ( c != 0 ) {
      if ( _cLead != 0 ) {
        n = (_cLead << 8) + c;
        _cLead = 0;
      }
      else {
        if (isLeadByte(c)) {
          _cLead = c;
          return 1;
        }
        else
          n = c;
      }
      // Mirrors the fixed bytes in toMultiByte so these four characters survive a round trip.
      // Every other code goes through the table.
      switch(n){
        case 0x5C:
          strDst[i] = '\\';
          break;
        case 0x7E:
          strDst[i] = '~';
          break;
        case 0x815C:
          strDst[i] = '\u2014';
          break;
        case 0x815F:
          strDst[i] = '\uFF3C';
          break;
        default:
          strDst[i] = (char) _pfnmb2uni.getCode(n);
          break;
      }
      // A 0 from the table means the code is unmapped, which gives status 4.
      if ( strDst[i] == 0 )
        return 4;
      i++;
    }
    else
      _cLead = 0;

    strDst[i] = 0;
    return 2;
  }

}
