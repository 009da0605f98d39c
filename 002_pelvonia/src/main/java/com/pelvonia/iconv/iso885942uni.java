package com.pelvonia.iconv;

/** ISO-8859-4 byte to Unicode. */
class iso885942uni extends CharsetCode {
  iso885942uni() {
    super("ISO-8859-4", true);
  }
}
