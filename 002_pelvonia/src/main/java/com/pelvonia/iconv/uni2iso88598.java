package com.pelvonia.iconv;

/** Unicode to ISO-8859-8 byte. */
class uni2iso88598 extends CharsetCode {
  uni2iso88598() {
    super("ISO-8859-8", false);
  }
}
