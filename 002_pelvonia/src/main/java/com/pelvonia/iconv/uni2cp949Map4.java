package com.pelvonia.iconv;

/**
 * Code tables read by uni2cp949, built from the platform charset x-windows-949 when the class is
 * loaded. Entry i of a table belongs to the range start plus i; 0 means no mapping.
 */
final class uni2cp949Map4 {
  private uni2cp949Map4() {
  }

  static final short[] nMap35_2 = CodeTables.uni2mb("x-windows-949", 52224, 55203);
}
