/*
 * Single-byte ISO-8859-5 converter that decodes through iso885952uni and encodes through
 * uni2iso88595.
 */
package com.pelvonia.iconv;

class ISO88595Converter extends SingleByteConverter {

  public ISO88595Converter(String strEncoding) {
    super(strEncoding, new iso885952uni(), new uni2iso88595());
  }
}
