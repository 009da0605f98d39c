/*
 * Holds twenty static short tables, nMap0 through nMap19, each covering one range of Unicode code
 * points between 1 and 23142. Every table is filled once, during class initialization, by
 * CodeTables.uni2mb.
 */
package com.pelvonia.iconv;

/**
 * Code tables read by uni2cp949, built from the platform charset x-windows-949 when the class is
 * loaded. Entry i of a table belongs to the range start plus i; 0 means no mapping.
 */
final class uni2cp949Map {
  /**
   * Not instantiable; callers read only the static tables.
   */
  private uni2cp949Map() {
  }

  /**
   * The ranges rise in order and never overlap, so a code point falls in at most one table. Code
   * points in the gaps between ranges have no table here. For example, nMap0[64] belongs to code
   * point 1 + 64 = 65.
   */
  static final short[] nMap0 = CodeTables.uni2mb("x-windows-949", 1, 359);
  static final short[] nMap1 = CodeTables.uni2mb("x-windows-949", 711, 733);
  static final short[] nMap2 = CodeTables.uni2mb("x-windows-949", 913, 969);
  static final short[] nMap3 = CodeTables.uni2mb("x-windows-949", 1025, 1105);
  static final short[] nMap4 = CodeTables.uni2mb("x-windows-949", 8213, 8251);
  static final short[] nMap5 = CodeTables.uni2mb("x-windows-949", 8308, 8364);
  static final short[] nMap6 = CodeTables.uni2mb("x-windows-949", 8451, 8601);
  static final short[] nMap7 = CodeTables.uni2mb("x-windows-949", 8658, 8660);
  static final short[] nMap8 = CodeTables.uni2mb("x-windows-949", 8704, 8869);
  /**
   * The start and end are the same code point, so this range holds that one value only.
   */
  static final short[] nMap9 = CodeTables.uni2mb("x-windows-949", 8978, 8978);
  static final short[] nMap10 = CodeTables.uni2mb("x-windows-949", 9312, 9547);
  static final short[] nMap11 = CodeTables.uni2mb("x-windows-949", 9618, 9681);
  static final short[] nMap12 = CodeTables.uni2mb("x-windows-949", 9733, 9837);
  static final short[] nMap13 = CodeTables.uni2mb("x-windows-949", 12288, 12309);
  static final short[] nMap14 = CodeTables.uni2mb("x-windows-949", 12353, 12534);
  static final short[] nMap15 = CodeTables.uni2mb("x-windows-949", 12593, 12686);
  static final short[] nMap16 = CodeTables.uni2mb("x-windows-949", 12800, 12828);
  static final short[] nMap17 = CodeTables.uni2mb("x-windows-949", 12896, 12927);
  static final short[] nMap18 = CodeTables.uni2mb("x-windows-949", 13184, 13277);
  /**
   * For example, nMap19[100] belongs to code point 19968 + 100 = 20068.
   */
  static final short[] nMap19 = CodeTables.uni2mb("x-windows-949", 19968, 23142);
}
