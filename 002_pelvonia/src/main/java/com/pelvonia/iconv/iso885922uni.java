package com.pelvonia.iconv;

/** ISO-8859-2 byte to Unicode. */
class iso885922uni extends CharsetCode {
  iso885922uni() {
    super("ISO-8859-2", true);
  }
}
