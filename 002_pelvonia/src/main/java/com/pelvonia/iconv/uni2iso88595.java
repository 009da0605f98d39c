package com.pelvonia.iconv;

/** Unicode to ISO-8859-5 byte. */
class uni2iso88595 extends CharsetCode {
  uni2iso88595() {
    super("ISO-8859-5", false);
  }
}
