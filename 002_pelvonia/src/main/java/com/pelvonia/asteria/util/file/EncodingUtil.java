/*
 * Turns raw bytes into Java strings by looking for a Unicode byte order mark and otherwise letting
 * the JDK's JISAutoDetect decoder pick a Japanese encoding. It then guesses the encoding name by
 * re-encoding the text with each of a list of candidates. Further helpers swap seven characters
 * between CP932 and SJIS forms in either direction and test whether a string is pure ASCII.
 */
package com.pelvonia.asteria.util.file;

import com.pelvonia.asteria.util.holder.StringHolder;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class EncodingUtil {

    public static String detectUTF(byte[] b) {
        // At least three bytes are required even for the two-byte UTF-16 marks. Shorter input
        // returns null, as does input with no mark.
        if (b.length < 3) {
            return null;
        }

      // Both byte orders give plain "UTF-16", whose decoder reads the mark itself to choose the
      // order.
      if (((b[0] & 0xff) == 0xFF) && ((b[1] & 0xff) == 0xFE)) {
        return "UTF-16";
      }

      if (((b[0] & 0xff) == 0xFE) && ((b[1] & 0xff) == 0xFF)) {
        return "UTF-16";
      }

      if (((b[0] & 0xff) == 0xEF) && ((b[1] & 0xff) == 0xBB) && ((b[2] & 0xff) == 0xBF)) {
        return "UTF-8";
      }

      return null;
    }

    public static String autoDetect(byte[] b) {
      return autoDetect(b, null);
    }

    public static String autoDetect(byte[] b, StringHolder encodingName) {
      try {
        // The mark checks need more than three bytes, so a buffer holding only a UTF-8 mark skips
        // them and goes to JISAutoDetect.
        if (b.length > 3) {
          if (((b[0] & 0xff) == 0xFF) && ((b[1] & 0xff) == 0xFE)) {
            if (encodingName != null) {
              encodingName.value = "utf-16";
            }
            return new String(b, "UTF-16");
          }

          if (((b[0] & 0xff) == 0xFE) && ((b[1] & 0xff) == 0xFF)) {
            if (encodingName != null) {
              encodingName.value = "utf-16";
            }
            return new String(b, "UTF-16");
          }

          if (((b[0] & 0xff) == 0xEF) && ((b[1] & 0xff) == 0xBB) && ((b[2] & 0xff) == 0xBF)) {
            if (encodingName != null) {
              encodingName.value = "utf-8";
            }
            // Decoding starts at offset 3 so the mark does not become a leading character.
            return new String(b, 3, b.length - 3, "UTF-8");
          }
        }

        // JISAutoDetect only decodes, so the actual name is recovered afterwards through
        // getEncodingName, which may leave it null.
        String ret = new String(b, "JISAutoDetect");
        if (encodingName != null) {
          encodingName.value = EncodingUtil.getEncodingName(b, ret);
        }
        return ret;

      } catch (UnsupportedEncodingException e) {
        // ないはず
        throw new IllegalStateException();
      }
    }

    public static String getString(byte[] b, String encoding) throws UnsupportedEncodingException {
      if (encoding == null) {
        return autoDetect(b);
      } else {
        String enc = encoding.toLowerCase();
        // A UTF-8 mark is dropped only for the names utf-8 or utf8, in any case, and only with
        // more than three bytes. Any other name decodes as given and throws for an unknown
        // charset.
        if (((enc.equals("utf-8") || enc.equals("utf8")) && b.length > 3)) {
          if (((b[0] & 0xff) == 0xEF) && ((b[1] & 0xff) == 0xBB) && ((b[2] & 0xff) == 0xBF)) {
            return new String(b, 3, b.length - 3, encoding);
          }
        }
        return new String(b, encoding);
      }
    }

    public static String getEncodingName(byte[] bOrigin, String strConverted) {
      // Candidates are tried in this order, and the first one that reproduces the bytes wins.
      ArrayList<String> list = new ArrayList<String>();
      list.add("Windows-31J");
      list.add("euc-jp");
      list.add("iso-2022-jp");

      return getEncodingName(bOrigin, strConverted, list);
    }

    public static String getEncodingName(byte[] bOrigin, String strConverted, List<String> encList) {
      int len = strConverted.length();
      if (len > 256) {
        len = 256;
      }

      for (int i = 0; i < encList.size(); i++) {
        String enc = encList.get(i);
        try {
          // Encodings the JVM lacks are skipped rather than failing the guess. Null means no
          // candidate reproduced the input.
          byte[] bTest = strConverted.getBytes(enc);
          if (bTest.length >= bOrigin.length) {
            if (equals(bOrigin, bTest, bTest.length - 4)) {
              return enc;
            }
          }
        } catch (UnsupportedEncodingException e) {
          continue;
        }
      }

      return null;
    }

    private static boolean equals(byte[] b1, byte[] b2, int len) {
      // A len of zero or less compares nothing and returns true.
      for (int i = 0; i < len; i++) {
        if (b1[i] != b2[i]) {
          return false;
        }
      }
      return true;
    }


    /**
     * CP932固有の文字をSJISの対応文字に置換する。
     * @param s JAVA文字列
     * @return SJISに準拠した 文字列
     */
    public static String resolveCP932toSJIS(String s) {
      if (s == null || s.length() == 0) {
        return s;
      }

      char[] buf = s.toCharArray();
      // Each of seven code points is replaced one for one. resolveSJIStoCP932 maps the same pairs
      // back, and all other characters pass through unchanged.
      for (int i = 0; i < buf.length; ++i) {
        char c = buf[i];
        switch (c) {
          case 0xff0d: buf[i] = 0x2212; break;
          case 0xff5e: buf[i] = 0x301c; break;
          case 0x2015: buf[i] = 0x2014; break;
          case 0x2225: buf[i] = 0x2016; break;
          case 0xffe0: buf[i] = 0x00a2; break;
          case 0xffe1: buf[i] = 0x00a3; break;
          case 0xffe2: buf[i] = 0x00ac; break;
        }
      }

      return new String(buf);
    }

    /**
     * SJISの文字をCP932の対応文字に置換する。
     * @param s JAVA文字列
     * @return CP932に準拠した 文字列
     */
    public static String resolveSJIStoCP932(String s) {
      if (s == null || s.length() == 0) {
        return s;
      }

      char[] buf = s.toCharArray();
      for (int i = 0; i < buf.length; i++) {
        char c = buf[i];
        switch (c) {
          case 0x2212: buf[i] = 0xff0d; break;
          case 0x301c: buf[i] = 0xff5e; break;
          case 0x2014: buf[i] = 0x2015; break;
          case 0x2016: buf[i] = 0x2225; break;
          case 0x00a2: buf[i] = 0xffe0; break;
          case 0x00a3: buf[i] = 0xffe1; break;
          case 0x00ac: buf[i] = 0xffe2; break;
        }
      }

      return new String(buf);
    }


    /**
     * ASCII文字のみで構成されているか否か(すなわち1byteで構成されているのか)を調べます。<br>
     * @param str 調べる文字
     * @return ASCII文字のみの場合は true を返す
     */
    public static boolean isAscii(String str) {
      int it = 0;
      // The loop stops at the first char above 0x7F, so an empty string counts as ASCII.
      for (it = 0; it < str.length(); it++) {
        if (str.charAt(it) > 0x7f) {
          break;
        }
      }
      return it == str.length();
    }
}
