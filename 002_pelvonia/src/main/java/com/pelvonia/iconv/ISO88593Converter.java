/*
 * Single-byte ISO-8859-3 converter that decodes through iso885932uni and encodes through
 * uni2iso88593.
 */
package com.pelvonia.iconv;

class ISO88593Converter extends SingleByteConverter {

  public ISO88593Converter(String strEncoding) {
    super(strEncoding, new iso885932uni(), new uni2iso88593());
  }
}
