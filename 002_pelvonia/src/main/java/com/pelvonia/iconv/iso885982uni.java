package com.pelvonia.iconv;

/** ISO-8859-8 byte to Unicode. */
class iso885982uni extends CharsetCode {
  iso885982uni() {
    super("ISO-8859-8", true);
  }
}
