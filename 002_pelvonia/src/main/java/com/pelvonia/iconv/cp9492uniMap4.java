/*
 * Holds fifty-one decoding tables for x-windows-949 two-byte codes. CodeTables.mb2uni fills each
 * of them once, when the JVM initializes the class on first access to any of its fields, so that
 * first access pays for decoding every code here. Each table covers one lead byte with trail bytes
 * 0xA1 to 0xFE, which is 94 entries, and entry i holds the character for code start + i.
 */
package com.pelvonia.iconv;

/**
 * Code tables read by cp9492uni, built from the platform charset x-windows-949 when the class is
 * loaded. Entry i of a table belongs to the range start plus i; 0 means no mapping.
 */
final class cp9492uniMap4 {
  private cp9492uniMap4() {
  }

  /**
   * Example: 50849 >> 8 = 0xC6 and 50849 & 0xFF = 0xA1, and 50942 is 0xC6FE, so code 0xC6B0 =
   * 50864 maps to nMap12[15].
   */
  static final short[] nMap12 = CodeTables.mb2uni("x-windows-949", 50849, 50942);
  /**
   * mb2uni casts each character to short, so characters at or above 0x8000 are stored as negative
   * values. A reader must mask the entry with 0xFFFF, as CharsetCode does, and an entry of 0 means
   * the code has no mapping.
   */
  static final short[] nMap13 = CodeTables.mb2uni("x-windows-949", 51105, 51198);
  static final short[] nMap14 = CodeTables.mb2uni("x-windows-949", 51361, 51454);
  /**
   * Here the lead byte steps from 0xC8 in nMap14 to 0xCA, so this file has no table for 0xC9. From
   * here on, each start is 256 above the one before.
   */
  static final short[] nMap15 = CodeTables.mb2uni("x-windows-949", 51873, 51966);
  static final short[] nMap16 = CodeTables.mb2uni("x-windows-949", 52129, 52222);
  static final short[] nMap17 = CodeTables.mb2uni("x-windows-949", 52385, 52478);
  static final short[] nMap18 = CodeTables.mb2uni("x-windows-949", 52641, 52734);
  static final short[] nMap19 = CodeTables.mb2uni("x-windows-949", 52897, 52990);
  static final short[] nMap20 = CodeTables.mb2uni("x-windows-949", 53153, 53246);
  static final short[] nMap21 = CodeTables.mb2uni("x-windows-949", 53409, 53502);
  static final short[] nMap22 = CodeTables.mb2uni("x-windows-949", 53665, 53758);
  /**
   * Each call builds its own decoder through Charset.forName. If the platform lacks the charset,
   * that call throws and the class fails to initialize, and any later access throws
   * NoClassDefFoundError.
   */
  static final short[] nMap23 = CodeTables.mb2uni("x-windows-949", 53921, 54014);
  static final short[] nMap24 = CodeTables.mb2uni("x-windows-949", 54177, 54270);
  static final short[] nMap25 = CodeTables.mb2uni("x-windows-949", 54433, 54526);
  static final short[] nMap26 = CodeTables.mb2uni("x-windows-949", 54689, 54782);
  static final short[] nMap27 = CodeTables.mb2uni("x-windows-949", 54945, 55038);
  static final short[] nMap28 = CodeTables.mb2uni("x-windows-949", 55201, 55294);
  static final short[] nMap29 = CodeTables.mb2uni("x-windows-949", 55457, 55550);
  static final short[] nMap30 = CodeTables.mb2uni("x-windows-949", 55713, 55806);
  static final short[] nMap31 = CodeTables.mb2uni("x-windows-949", 55969, 56062);
  static final short[] nMap32 = CodeTables.mb2uni("x-windows-949", 56225, 56318);
  static final short[] nMap33 = CodeTables.mb2uni("x-windows-949", 56481, 56574);
  static final short[] nMap34 = CodeTables.mb2uni("x-windows-949", 56737, 56830);
  static final short[] nMap35 = CodeTables.mb2uni("x-windows-949", 56993, 57086);
  static final short[] nMap36 = CodeTables.mb2uni("x-windows-949", 57249, 57342);
  static final short[] nMap37 = CodeTables.mb2uni("x-windows-949", 57505, 57598);
  static final short[] nMap38 = CodeTables.mb2uni("x-windows-949", 57761, 57854);
  static final short[] nMap39 = CodeTables.mb2uni("x-windows-949", 58017, 58110);
  static final short[] nMap40 = CodeTables.mb2uni("x-windows-949", 58273, 58366);
  static final short[] nMap41 = CodeTables.mb2uni("x-windows-949", 58529, 58622);
  static final short[] nMap42 = CodeTables.mb2uni("x-windows-949", 58785, 58878);
  static final short[] nMap43 = CodeTables.mb2uni("x-windows-949", 59041, 59134);
  static final short[] nMap44 = CodeTables.mb2uni("x-windows-949", 59297, 59390);
  static final short[] nMap45 = CodeTables.mb2uni("x-windows-949", 59553, 59646);
  static final short[] nMap46 = CodeTables.mb2uni("x-windows-949", 59809, 59902);
  static final short[] nMap47 = CodeTables.mb2uni("x-windows-949", 60065, 60158);
  static final short[] nMap48 = CodeTables.mb2uni("x-windows-949", 60321, 60414);
  static final short[] nMap49 = CodeTables.mb2uni("x-windows-949", 60577, 60670);
  static final short[] nMap50 = CodeTables.mb2uni("x-windows-949", 60833, 60926);
  static final short[] nMap51 = CodeTables.mb2uni("x-windows-949", 61089, 61182);
  static final short[] nMap52 = CodeTables.mb2uni("x-windows-949", 61345, 61438);
  static final short[] nMap53 = CodeTables.mb2uni("x-windows-949", 61601, 61694);
  static final short[] nMap54 = CodeTables.mb2uni("x-windows-949", 61857, 61950);
  static final short[] nMap55 = CodeTables.mb2uni("x-windows-949", 62113, 62206);
  static final short[] nMap56 = CodeTables.mb2uni("x-windows-949", 62369, 62462);
  static final short[] nMap57 = CodeTables.mb2uni("x-windows-949", 62625, 62718);
  static final short[] nMap58 = CodeTables.mb2uni("x-windows-949", 62881, 62974);
  static final short[] nMap59 = CodeTables.mb2uni("x-windows-949", 63137, 63230);
  static final short[] nMap60 = CodeTables.mb2uni("x-windows-949", 63393, 63486);
  static final short[] nMap61 = CodeTables.mb2uni("x-windows-949", 63649, 63742);
  /**
   * The last table covers lead byte 0xF9, from 63905 = 0xF9A1 to 63998 = 0xF9FE. No table in this
   * file covers a lead byte above 0xF9.
   */
  static final short[] nMap62 = CodeTables.mb2uni("x-windows-949", 63905, 63998);
}
