/*
 * Single-byte ISO-8859-6 converter that decodes through iso885962uni and encodes through
 * uni2iso88596.
 */
package com.pelvonia.iconv;

class ISO88596Converter extends SingleByteConverter {

  public ISO88596Converter(String strEncoding) {
    super(strEncoding, new iso885962uni(), new uni2iso88596());
  }
}
