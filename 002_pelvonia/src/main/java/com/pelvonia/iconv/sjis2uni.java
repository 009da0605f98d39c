package com.pelvonia.iconv;

/** Shift_JIS code to Unicode. */
class sjis2uni extends CharsetCode {
  sjis2uni() {
    super("Shift_JIS", true);
  }
}
