package com.pelvonia.iconv;

/** Unicode to ISO-8859-1 byte. */
class uni2iso88591 extends CharsetCode {
  uni2iso88591() {
    super("ISO-8859-1", false);
  }
}
