/*
 * Single-byte ISO-8859-2 converter that decodes through iso885922uni and encodes through
 * uni2iso88592.
 */
package com.pelvonia.iconv;

class ISO88592Converter extends SingleByteConverter {

  public ISO88592Converter(String strEncoding) {
    super(strEncoding, new iso885922uni(), new uni2iso88592());
  }

}
