package com.pelvonia.iconv;

/** Unicode to ISO-8859-4 byte. */
class uni2iso88594 extends CharsetCode {
  uni2iso88594() {
    super("ISO-8859-4", false);
  }
}
