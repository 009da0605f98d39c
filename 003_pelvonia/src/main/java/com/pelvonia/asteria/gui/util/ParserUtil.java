/*
 * Converts AWT rectangles, dimensions, int arrays and colors to and from comma-separated or
 * hexadecimal text. Each parser takes a default that is used, or copied, when the text is null or
 * cannot be read. Each to-string method produces text that its matching parser reads back. Color
 * names resolve through two parallel arrays.
 */
package com.pelvonia.asteria.gui.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.StringTokenizer;

public class ParserUtil {

  /**
   * Entry i here is the color named by entry i of COLOR_STR_ARRAY, so the two arrays must stay in
   * step.
   */
  private static final Color[] COLOR_ARRAY = {
    Color.black, Color.blue, Color.cyan, Color.darkGray, Color.gray, Color.green,
    Color.lightGray, Color.magenta, Color.orange, Color.pink, Color.red, Color.white, Color.yellow
  };

  private static final String[] COLOR_STR_ARRAY = {
    "black", "blue", "cyan", "darkGray", "gray", "green",
    "lightGray", "magenta", "orange", "pink", "red", "white", "yellow"
  };

  public ParserUtil() {
  }

  /**
   * Rectangleを変換します
   * @param r 変換する対象となるRectangle
   * @return 出力文字列
   */
  public static String rectToStr(Rectangle r) {
    StringBuffer buf = new StringBuffer();
    buf.append(r.x).append(",").append(r.y).append(",").append(r.width).append(",").append(r.height);
    return buf.toString();
  }

  /**
   * "x", "y", "width", "height"（っぽい）の文字列からRectangleに変換します
   * @param str 変換する対象となる文字列
   * @param def 文字列のパースに失敗した場合に利用する値。nullを設定する場合も有り。
   * @return 結果を格納した新規Rectangle（解析できなかった値はdefの値のまま）
   */
  public static Rectangle strToRect(String str, Rectangle def) {
    // Works on a copy of def, so the caller's object is untouched and any field missing from str
    // keeps def's value.
    Rectangle ret = (def == null) ? new Rectangle() : new Rectangle(def);
    if (str == null) return ret;

    StringTokenizer st = new StringTokenizer(str, ",");
    // Fields fill in the order x, y, width, height. A bad token stops parsing but keeps the fields
    // already set, so "5,7,abc" gives x=5, y=7 and def's size. Empty tokens are skipped, so "5,,7"
    // sets y to 7.
    try {
      if (st.hasMoreTokens()) ret.x = Integer.parseInt(st.nextToken().trim());
      if (st.hasMoreTokens()) ret.y = Integer.parseInt(st.nextToken().trim());
      if (st.hasMoreTokens()) ret.width = Integer.parseInt(st.nextToken().trim());
      if (st.hasMoreTokens()) ret.height = Integer.parseInt(st.nextToken().trim());
    }
    catch(NumberFormatException e){}
    return ret;
  }

  /**
   * Dimensionを変換します
   * @param d 変換する対象となるDimension
   * @return 出力文字列
   */
  public static String dimToStr(Dimension d) {
    StringBuffer buf = new StringBuffer();
    buf.append(d.width).append(",").append(d.height);
    return buf.toString();
  }

  /**
   * "width", "height"（っぽい）の文字列からDimensionに変換します
   * @param str 変換する対象となる文字列
   * @param def 文字列のパースに失敗した場合に利用する値。nullを設定する場合も有り。
   * @return 結果を格納した新規Dimension（解析できなかった値はdefの値のまま）
   */
  public static Dimension strToDim(String str, Dimension def) {
    // As in strToRect, "300,x" gives width 300 and keeps def's height.
    Dimension ret = (def == null) ? new Dimension() : new Dimension(def);
    if (str == null) return ret;

    StringTokenizer st = new StringTokenizer(str, ",");
    try {
      if (st.hasMoreTokens()) ret.width = Integer.parseInt(st.nextToken().trim());
      if (st.hasMoreTokens()) ret.height = Integer.parseInt(st.nextToken().trim());
    }
    catch(NumberFormatException e){}
    return ret;
  }

  /**
   * int[]を変換します
   * @param n 変換する対象となる整数値配列
   * @return カンマ区切りの文字列
   */
  public static String intArrayToStr(int[] n) {
  	StringBuffer buf = new StringBuffer();
    for (int i = 0; i < n.length; i++) {
      if(i != 0) {
        buf.append(",");
      }
      buf.append(Integer.toString(n[i]));
    }
  	return buf.toString();
  }

  /**
   * int[]（っぽい）文字列からint[]に変換します
   * @param str 変換する対象となる文字列
   * @param def 文字列のパースに失敗したときに利用される値。nullを設定する場合有り。
   * @return 結果を格納した新規int[]（もし失敗した場合に指定したdef）
   */
  public static int[] strToIntArray(String str, int[] def) {
    // All or nothing, unlike the Rectangle and Dimension parsers: def itself is returned unless
    // every token parses. So "4, 5 ,6" gives {4,5,6}, but "4,x" gives def.
    int[] ret = def;
    if(str == null) return ret;

    StringTokenizer st = new StringTokenizer(str, ",");
    try {
      int[] temp = new int[st.countTokens()];
      int idx = 0;
      while(st.hasMoreTokens()) {
        temp[idx++] = Integer.parseInt(st.nextToken().trim());
      }
      ret = temp;
    }
    catch(NumberFormatException e) {}
    return ret;
  }

  /**
   * 色指定の文字列からColorに変換します。
   * 色名に一致しない場合は16進数のARGB値として扱います。
   * @param str 変換する対象となる文字列
   * @param def 文字列のパースに失敗したときに利用される値。nullを設定する場合有り。
   * @return 結果を格納した新規Color（もし失敗した場合に指定したdef）
   */
  public static Color strToColor(String str, Color def) {
    if(str == null) return def;

    for(int i = 0; i < COLOR_STR_ARRAY.length; i++) {
      if(str.equals(COLOR_STR_ARRAY[i])) {
        return COLOR_ARRAY[i];
      }
    }
    try {
      // Read as a long so that eight hex digits above 7fffffff are accepted, then narrowed to an
      // int ARGB value. "ffff0000" is opaque red, while "ff0000" has a zero alpha byte and is
      // fully transparent.
      return new Color((int)Long.parseLong(str, 16), true);
    }
    catch(NumberFormatException e) {}
    return def;
  }

  /**
   * ColorをString表現に変換します
   * @param c 変換する対象となるColor
   * @return 変換した結果のString
   */
  public static String colorToStr(Color c) {
    // A named color returns its name. Any other color falls back to the hex of getRGB, which
    // strToColor reads back with its alpha; for example, new Color(1,2,3) gives "ff010203".
    for(int i = 0; i < COLOR_ARRAY.length; i++) {
      if(c.equals(COLOR_ARRAY[i])) {
        return COLOR_STR_ARRAY[i];
      }
    }
    return Integer.toHexString(c.getRGB());
  }

  /**
   * Color→HexString表現に変換します
   * @param color 変換する対象となるColor
   * @return 変換した結果のHexString
   */
  public static String colorToHexString(Color color) {
    // Two lowercase digits per channel give "#aarrggbb", for example "#ffffffff" for opaque white.
    String halpha = String.format("%02x", color.getAlpha());
    String hred   = String.format("%02x", color.getRed());
    String hgreen = String.format("%02x", color.getGreen());
    String hblue  = String.format("%02x", color.getBlue());
    return "#" + halpha + hred + hgreen + hblue;
  }

  /**
   * HexString→Color表現に変換します
   * @param value 変換する対象となるHexString
   * @return 変換した結果のColor
   */
  public static Color hexStringToColor(String value) {
    // Long.decode accepts the "#" prefix, so "#80ff0000" becomes half-transparent red. Unreadable
    // text throws NumberFormatException instead of falling back to a default.
    return new Color(Long.decode(value).intValue(), true);
  }
}
