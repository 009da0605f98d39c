package com.pelvonia.iconv;

/**
 * Code tables read by cp9492uni, built from the platform charset x-windows-949 when the class is
 * loaded. Entry i of a table belongs to the range start plus i; 0 means no mapping.
 */
final class cp9492uniMap2 {
  private cp9492uniMap2() {
  }

  static final short[] nMap2 = CodeTables.mb2uni("x-windows-949", 41793, 42488);
  static final short[] nMap3 = CodeTables.mb2uni("x-windows-949", 42561, 42724);
  static final short[] nMap4 = CodeTables.mb2uni("x-windows-949", 42817, 42991);
  static final short[] nMap5 = CodeTables.mb2uni("x-windows-949", 43073, 43763);
  static final short[] nMap6 = CodeTables.mb2uni("x-windows-949", 43841, 44022);
  static final short[] nMap7 = CodeTables.mb2uni("x-windows-949", 44097, 44273);
  static final short[] nMap8 = CodeTables.mb2uni("x-windows-949", 44353, 44448);
  static final short[] nMap9 = CodeTables.mb2uni("x-windows-949", 44609, 44704);
  static final short[] nMap10 = CodeTables.mb2uni("x-windows-949", 44865, 44960);
}
