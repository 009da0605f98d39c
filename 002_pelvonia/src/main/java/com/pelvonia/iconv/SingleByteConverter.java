package com.pelvonia.iconv;

/**
 * Exactly one byte per character and no state between calls, so reset has nothing to clear.
 */
class SingleByteConverter implements Converter {

  /**
   * Creates a converter object
   * @param strEncoding an encoding of the converter
   */
  protected SingleByteConverter(String strEncoding) {
    _strEncoding = strEncoding;

    // The tables stay null until set is called. Converting before then throws
    // NullPointerException.
    _pfnmb2uni = null;
    _pfnuni2mb = null;
  }

  /**
   * Creates a converter object
   * @param strEncoding an encoding of the converter
   * @param pfnmb2uni a multibyte-to-unicode converter function object
   * @param pfnuni2mb an unicode-to-multibyte converter function object
   */
  protected SingleByteConverter(String strEncoding, GetCode pfnmb2uni, GetCode pfnuni2mb) {
    _strEncoding = strEncoding;

    _pfnmb2uni = pfnmb2uni;
    _pfnuni2mb = pfnuni2mb;
  }

  protected void set(GetCode pfnmb2uni, GetCode pfnuni2mb) {
    _pfnmb2uni = pfnmb2uni;
    _pfnuni2mb = pfnuni2mb;
  }

  /**
   * Convert unicode string to ASCII or multi-byte(MBCS string)
   * @param c Unicode string
   * @param strDst ASCII or multi-byte(MBCS string)
   * @return Status
   */
  @Override
  public short toMultiByte(char c, byte[] strDst) {
    int cmb = 0;
    int i = 0;
    if ( c != 0 ){
      cmb = _pfnuni2mb.getCode(c);
      // A 0 from the table means no mapping: status 3 with empty output. U+0000 itself never
      // reaches the table, since c == 0 only writes the terminator.
      if (cmb == 0) {
        strDst[i] = 0;
        return 3;
      }
      // The cast keeps only the low 8 bits of cmb.
      strDst[i++] = (byte) cmb;
    }
    strDst[i] = 0;
    return 2;
  }

  /**
   * Convert ASCII or multi-byte(MBCS) string to Unicode string
   * @param c ASCII or multi-byte(MBCS string)
   * @param strDst Unicode string
   * @return Status
   */
  @Override
  public short toWideChar(int c, char[] strDst) {
    int cmb;
    int i = 0;
    if ( c != 0 ) {
      cmb = _pfnmb2uni.getCode(c);
      // A 0 from the table means the byte is unmapped, which gives status 4.
      if ( cmb == 0 ) {
        strDst[i] = 0;
        return 4;
      }
      strDst[i++] = (char) cmb;
    }
    // Output is 0-terminated, so strDst needs 2 chars.
    strDst[i] = 0;
    return 2;
  }

  /**
  * Method to reset an Converter object
  */
  @Override
  public void reset() {
  }

  /**
  * Method to get an encoding of the converter object.
  * @return an encoding of the converter
  */
  @Override
  public String getName() {
    return _strEncoding;
  }

  /**
  * An encoding of the converter
  */
  private String _strEncoding;

  /**
  * A converter method
  */
  private GetCode _pfnmb2uni;
  private GetCode _pfnuni2mb;
}
