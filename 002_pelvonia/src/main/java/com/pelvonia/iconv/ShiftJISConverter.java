package com.pelvonia.iconv;

/** 
 * The converter between UNICODE and shift jis coded multi-byte characters
 * @see ShiftJISConverterFactory
 */
class ShiftJISConverter extends MultiByteConverter {
  /**
   * Creates a converter object
   * @param strEncoding - an encoding of the converter
   */
  public ShiftJISConverter(String strEncoding) {
    super(strEncoding, new sjis2uni(), new uni2sjis());
  }
    
  @Override
  protected boolean isLeadByte(int c) {
    // Lead bytes are 0x81 to 0x9F and 0xE0 to 0xFC. Any other byte, such as 0x41 or 0xA1, is
    // decoded alone.
    return ((c >= 0x81 && c <= 0x9F)
      || (c >= 0xE0 && c <= 0xFC));
  }
}
