package com.pelvonia.iconv;

/** ISO-8859-5 byte to Unicode. */
class iso885952uni extends CharsetCode {
  iso885952uni() {
    super("ISO-8859-5", true);
  }
}
