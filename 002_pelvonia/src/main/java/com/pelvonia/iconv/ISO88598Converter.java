/*
 * Single-byte ISO-8859-8 converter that decodes through iso885982uni and encodes through
 * uni2iso88598.
 */
package com.pelvonia.iconv;

class ISO88598Converter extends SingleByteConverter {

  public ISO88598Converter(String strEncoding) {
    super(strEncoding, new iso885982uni(), new uni2iso88598());
  }
}
