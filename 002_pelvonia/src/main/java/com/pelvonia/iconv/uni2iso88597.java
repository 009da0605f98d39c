package com.pelvonia.iconv;

/** Unicode to ISO-8859-7 byte. */
class uni2iso88597 extends CharsetCode {
  uni2iso88597() {
    super("ISO-8859-7", false);
  }
}
