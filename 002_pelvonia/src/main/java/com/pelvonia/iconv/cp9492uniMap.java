package com.pelvonia.iconv;

/**
 * Code tables read by cp9492uni, built from the platform charset x-windows-949 when the class is
 * loaded. Entry i of a table belongs to the range start plus i; 0 means no mapping.
 */
final class cp9492uniMap {
  private cp9492uniMap() {
  }

  static final short[] nMap0 = CodeTables.mb2uni("x-windows-949", 1, 127);
  static final short[] nMap1 = CodeTables.mb2uni("x-windows-949", 33089, 41703);
}
