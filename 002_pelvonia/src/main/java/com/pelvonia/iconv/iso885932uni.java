package com.pelvonia.iconv;

/** ISO-8859-3 byte to Unicode. */
class iso885932uni extends CharsetCode {
  iso885932uni() {
    super("ISO-8859-3", true);
  }
}
