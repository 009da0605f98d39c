package com.pelvonia.iconv;

/**
 * Base class for encodings with one or two bytes per character. Subclasses decide which bytes
 * start a pair. _cLead carries a lead byte between calls, so instances are stateful.
 */
abstract class MultiByteConverter implements Converter {

  /**
   * Creates a converter object
   * @param strEncoding - an encoding of the converter
   */
  protected MultiByteConverter(String strEncoding) {
    _strEncoding = strEncoding;

    // The tables stay null until set is called. Converting before then throws
    // NullPointerException.
    _pfnmb2uni = null;
    _pfnuni2mb = null;
    _cLead = 0;
  }

  /**
   * Creates a converter object
   * @param strEncoding - an encoding of the converter
   * @param pfnmb2uni - a multibyte-to-unicode converter function object
   * @param pfnuni2mb - an unicode-to-multibyte converter function object
   */
  protected MultiByteConverter(String strEncoding, GetCode pfnmb2uni, GetCode pfnuni2mb) {
    _strEncoding = strEncoding;

    _pfnmb2uni = pfnmb2uni;
    _pfnuni2mb = pfnuni2mb;
    _cLead = 0;
  }

  protected void set(GetCode pfnmb2uni, GetCode pfnuni2mb) {
    _pfnmb2uni = pfnmb2uni;
    _pfnuni2mb = pfnuni2mb;
  }
  
  protected abstract boolean isLeadByte(int c);

  /**
   * Convert unicode string to ASCII or multi-byte(MBCS string)
   * @param c Unicode string
   * @param strDst ASCII or multi-byte(MBCS string)
   * @return Status
   */
  @Override
  public short toMultiByte(char c, byte[] strDst) {
    int i = 0;
    if ( c != 0 ){
      int cmb = _pfnuni2mb.getCode(c);
      if (cmb == 0) {
        strDst[i] = 0;
        return 3;
      }
      // Codes below 0x100 are one byte. Larger codes are written high byte first, so 0x8140
      // becomes 0x81 then 0x40. strDst needs 3 bytes.
      if (cmb < 0x100)
        strDst[i++] = (byte) cmb;
      else {
        strDst[i++] = (byte) (cmb >> 8);
        strDst[i++] = (byte) (cmb & 0xFF);
      }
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
    int i = 0;
    int n;
    if ( c != 0 ) {
      if ( _cLead != 0 ) {
        // For example, lead 0x81 followed by 0x40 gives n 0x8140.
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
      strDst[i] = (char) _pfnmb2uni.getCode(n);
      // A 0 from the table means the code is unmapped. The 0 already stored also terminates the
      // output.
      if ( strDst[i] == 0 )
        return 4;
      i++;
    }
    else
      _cLead = 0;

    // When c == 0, any pending lead byte was dropped above and only the terminator is written.
    strDst[i] = 0;
    return 2;
  }

  /**
  * Converterオブジェクトの初期化
  */
  @Override
  public void reset() {
    _cLead = 0;
  }

  /**
  * エンコード名取得
  */
  @Override
  public String getName() {
    return _strEncoding;
  }

  /**
  * エンコード名称
  */
  private String _strEncoding;

  /**
  * コード変換メソッド
  */
  protected GetCode _pfnmb2uni;
  protected GetCode _pfnuni2mb;

  /** デコード固有のデータ領域 */
  protected int _cLead;
}
