package com.pelvonia.iconv;

/** ISO-8859-1 byte to Unicode. */
class iso885912uni extends CharsetCode {
  iso885912uni() {
    super("ISO-8859-1", true);
  }
}
