package com.pelvonia.iconv;

/** ISO-8859-9 byte to Unicode. */
class iso885992uni extends CharsetCode {
  iso885992uni() {
    super("ISO-8859-9", true);
  }
}
