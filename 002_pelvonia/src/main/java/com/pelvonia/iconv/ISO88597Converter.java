/*
 * Single-byte ISO-8859-7 converter that decodes through iso885972uni and encodes through
 * uni2iso88597.
 */
package com.pelvonia.iconv;

class ISO88597Converter extends SingleByteConverter {

  public ISO88597Converter(String strEncoding) {
    super(strEncoding, new iso885972uni(), new uni2iso88597());
  }
}
