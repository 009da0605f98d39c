package com.pelvonia.iconv;

/** Unicode to ISO-8859-9 byte. */
class uni2iso88599 extends CharsetCode {
  uni2iso88599() {
    super("ISO-8859-9", false);
  }
}
