/*
 * Single-byte ISO-8859-4 converter that decodes through iso885942uni and encodes through
 * uni2iso88594.
 */
package com.pelvonia.iconv;

class ISO88594Converter extends SingleByteConverter {

  public ISO88594Converter(String strEncoding) {
    super(strEncoding, new iso885942uni(), new uni2iso88594());
  }
}
