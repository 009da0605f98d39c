package com.pelvonia.iconv;

/** ISO-8859-6 byte to Unicode. */
class iso885962uni extends CharsetCode {
  iso885962uni() {
    super("ISO-8859-6", true);
  }
}
