package com.pelvonia.iconv;

/** Unicode to ISO-8859-6 byte. */
class uni2iso88596 extends CharsetCode {
  uni2iso88596() {
    super("ISO-8859-6", false);
  }
}
