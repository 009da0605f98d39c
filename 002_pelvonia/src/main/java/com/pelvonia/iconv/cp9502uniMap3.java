package com.pelvonia.iconv;

/**
 * Code tables read by cp9502uni, built from the platform charset x-windows-950 when the class is
 * loaded. Entry i of a table belongs to the range start plus i; 0 means no mapping.
 */
final class cp9502uniMap3 {
  private cp9502uniMap3() {
  }

  static final short[] nMap3_1 = CodeTables.mb2uni("x-windows-950", 51520, 55615);
}
