package com.pelvonia.iconv;

/**
 * Code tables read by cp9502uni, built from the platform charset x-windows-950 when the class is
 * loaded. Entry i of a table belongs to the range start plus i; 0 means no mapping.
 */
final class cp9502uniMap {
  private cp9502uniMap() {
  }

  static final short[] nMap0 = CodeTables.mb2uni("x-windows-950", 1, 127);
  static final short[] nMap1 = CodeTables.mb2uni("x-windows-950", 41280, 41953);
}
