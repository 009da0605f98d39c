package com.pelvonia.iconv;

/**
 * Code tables read by uni2cp949, built from the platform charset x-windows-949 when the class is
 * loaded. Entry i of a table belongs to the range start plus i; 0 means no mapping.
 */
final class uni2cp949Map3 {
  private uni2cp949Map3() {
  }

  static final short[] nMap35_1 = CodeTables.uni2mb("x-windows-949", 44032, 52223);
}
