package com.pelvonia.iconv;

/** Unicode to ISO-8859-3 byte. */
class uni2iso88593 extends CharsetCode {
  uni2iso88593() {
    super("ISO-8859-3", false);
  }
}
