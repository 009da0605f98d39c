package com.pelvonia.iconv;

/**
 * Code tables read by uni2cp949, built from the platform charset x-windows-949 when the class is
 * loaded. Entry i of a table belongs to the range start plus i; 0 means no mapping.
 */
final class uni2cp949Map2 {
  private uni2cp949Map2() {
  }

  static final short[] nMap21 = CodeTables.uni2mb("x-windows-949", 32566, 34588);
  static final short[] nMap22 = CodeTables.uni2mb("x-windows-949", 34638, 35738);
  static final short[] nMap23 = CodeTables.uni2mb("x-windows-949", 35895, 36118);
  static final short[] nMap24 = CodeTables.uni2mb("x-windows-949", 36196, 36706);
  static final short[] nMap25 = CodeTables.uni2mb("x-windows-949", 36763, 38015);
  static final short[] nMap26 = CodeTables.uni2mb("x-windows-949", 38263, 38370);
  static final short[] nMap27 = CodeTables.uni2mb("x-windows-949", 38428, 39023);
  static final short[] nMap28 = CodeTables.uni2mb("x-windows-949", 39080, 39255);
  static final short[] nMap29 = CodeTables.uni2mb("x-windows-949", 39318, 39530);
  static final short[] nMap30 = CodeTables.uni2mb("x-windows-949", 39592, 39662);
  static final short[] nMap31 = CodeTables.uni2mb("x-windows-949", 39706, 40023);
  static final short[] nMap32 = CodeTables.uni2mb("x-windows-949", 40165, 40306);
  static final short[] nMap33 = CodeTables.uni2mb("x-windows-949", 40361, 40478);
  static final short[] nMap34 = CodeTables.uni2mb("x-windows-949", 40565, 40860);
}
