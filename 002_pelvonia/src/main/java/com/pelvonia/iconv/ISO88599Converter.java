/*
 * Single-byte ISO-8859-9 converter that decodes through iso885992uni and encodes through
 * uni2iso88599.
 */
package com.pelvonia.iconv;

class ISO88599Converter extends SingleByteConverter {

  public ISO88599Converter(String strEncoding) {
    super(strEncoding, new iso885992uni(), new uni2iso88599());
  }
}
