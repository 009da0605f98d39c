package com.pelvonia.iconv;

/**
 * Code tables read by cp9492uni, built from the platform charset x-windows-949 when the class is
 * loaded. Entry i of a table belongs to the range start plus i; 0 means no mapping.
 */
final class cp9492uniMap3 {
  private cp9492uniMap3() {
  }

  static final short[] nMap11 = CodeTables.mb2uni("x-windows-949", 45121, 50770);
}
