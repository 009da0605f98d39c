package com.pelvonia.iconv;

/** Unicode to ISO-8859-2 byte. */
class uni2iso88592 extends CharsetCode {
  uni2iso88592() {
    super("ISO-8859-2", false);
  }
}
