package com.pelvonia.iconv;

/** Unicode to Shift_JIS code. */
class uni2sjis extends CharsetCode {
  uni2sjis() {
    super("Shift_JIS", false);
  }
}
