package com.pelvonia.iconv;

/** ISO-8859-7 byte to Unicode. */
class iso885972uni extends CharsetCode {
  iso885972uni() {
    super("ISO-8859-7", true);
  }
}
