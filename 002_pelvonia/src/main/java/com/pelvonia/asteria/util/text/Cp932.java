package com.pelvonia.asteria.util.text;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * <p>Title: Cp932.java</p>
 * <p>Description:
 * Cp932(SHIFT_JIS)、EUC、JISコードの変換を行うクラス</p>
 */
public class Cp932 {

  /**
   * コンストラクタ
   */
  private Cp932() {
  }

  /**
   * Cp932からJISへの変換
   *
   * @param  s String
   * @return String
   */
  public static String Cp932toJIS(String s) {
    // Replaces seven Cp932-side symbols with their JIS-side counterparts one char at a time. Every
    // other char, including surrogate halves, is appended unchanged. A null s throws
    // NullPointerException at s.length().
    StringBuilder sb = new StringBuilder();
    // 1文字ずつ処理
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
      case '\uff5e': // FULL WIDTH TILDE
        c = '\u301c'; // WAVE DASH
        break;
      case '\u2225': // PARALLEL TO
        c = '\u2016'; // DOUBLE VERTICAL LINE
        break;
      case '\uff0d': // FULL WIDTH HYPHEN-MINUS
        c = '\u2212'; // MINUS SIGN
        break;
      case '\uff3c': // FULL WIDTH REVSOLIDUS
        // Only the JIS pair of methods touches U+FF3C. The EUC pair leaves it as is.
        c = '\\';
        break;
      case '\uffe0': // FULL WIDTH CENT SIGN
        c = '\u00a2'; // CENT SIGN
        break;
      case '\uffe1': // FULL WIDTH POUND SIGN
        c = '\u00a3'; // POUND SIGN
        break;
      case '\uffe2': // FULL WIDTH NOT SIGN
        c = '\u00ac'; // NOT SIGN
        break;
      }
      sb.append(c);
    }
    return sb.toString();
  }

  /**
   * Cp932からEUCへの変換
   *
   * @param  s String
   * @return String
   */
  public static String Cp932toEUC(String s) {
    // These are the same pairs as Cp932toJIS except U+FF3C, which passes through unchanged here.
    StringBuilder sb = new StringBuilder();
    // 1文字ずつ処理
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
      case '\uff5e': // FULL WIDTH TILDE
        c = '\u301c'; // WAVE DASH
        break;
      case '\u2225': // PARALLEL TO
        c = '\u2016'; // DOUBLE VERTICAL LINE
        break;
      case '\uff0d': // FULL WIDTH HYPHEN-MINUS
        c = '\u2212'; // MINUS SIGN
        break;
      case '\uffe0': // FULL WIDTH CENT SIGN
        c = '\u00a2'; // CENT SIGN
        break;
      case '\uffe1': // FULL WIDTH POUND SIGN
        c = '\u00a3'; // POUND SIGN
        break;
      case '\uffe2': // FULL WIDTH NOT SIGN
        c = '\u00ac'; // NOT SIGN
        break;
      }
      sb.append(c);
    }
    return sb.toString();
  }

  /**
   * JISからCp932への変換
   *
   * @param  s String
   * @return String
   */
  public static String JIStoCp932(String s) {
    StringBuilder sb = new StringBuilder();
    // 1文字ずつ処理
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
      case '\u301c': // WAVE DASH
        c = '\uff5e'; // FULL WIDTH TILDE
        break;
      // Every ASCII backslash becomes U+FF3C, whether or not it came from Cp932toJIS.
      case '\\':
        c = '\uff3c'; // FULL WIDTH REVSOLIDUS
        break;
      case '\u2016': // DOUBLE VERTICAL LINE
        c = '\u2225'; // PARALLEL TO
        break;
      case '\u2212': // MINUS SIGN
        c = '\uff0d'; // FULL WIDTH HYPHEN-MINUS
        break;
      case '\u00a2': // CENT SIGN
        c = '\uffe0'; // FULL WIDTH CENT SIGN
        break;
      case '\u00a3': // POUND SIGN
        c = '\uffe1'; // FULL WIDTH POUND SIGN
        break;
      case '\u00ac': // NOT SIGN
        c = '\uffe2'; // FULL WIDTH NOT SIGN
        break;
      }
      sb.append(c);
    }
    return sb.toString();
  }

  /**
   * EUCからCp932への変換
   *
   * @param  s String
   * @return String
   */
  public static String EUCtoCp932(String s) {
    // This is the inverse of the String Cp932toEUC, and a backslash is left as is.
    StringBuilder sb = new StringBuilder();
    // 1文字ずつ処理
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
      case '\u301c': // WAVE DASH
        c = '\uff5e'; // FULL WIDTH TILDE
        break;
      case '\u2016': // DOUBLE VERTICAL LINE
        c = '\u2225'; // PARALLEL TO
        break;
      case '\u2212': // MINUS SIGN
        c = '\uff0d'; // FULL WIDTH HYPHEN-MINUS
        break;
      case '\u00a2': // CENT SIGN
        c = '\uffe0'; // FULL WIDTH CENT SIGN
        break;
      case '\u00a3': // POUND SIGN
        c = '\uffe1'; // FULL WIDTH POUND SIGN
        break;
      case '\u00ac': // NOT SIGN
        c = '\uffe2'; // FULL WIDTH NOT SIGN
        break;
      }
      sb.append(c);
    }
    return sb.toString();
  }

  /**
   * Cp932からEUCへの変換<br>
   * UTF-8のバイト列を対象とし、変換結果は新しい配列で返す。
   *
   * @param  s byte[]
   * @return byte[]
   */
  public static byte[] Cp932toEUC(byte[] s) {
    // 出力ストリームを準備
    ByteArrayOutputStream os = new ByteArrayOutputStream(s.length);
    // The top bits of the current byte pick the step. 0xxxxxxx is one byte, and 10xxxxxx is a
    // continuation byte copied on its own. 110xxxxx starts a two-byte sequence, and anything else
    // is taken as three bytes. A four-byte lead 11110xxx goes down the three-byte path and matches
    // no pair. Its fourth byte then goes through the continuation branch, so such sequences come
    // out unchanged.
    int i = 0; // ループカウンタ
    // 1文字ずつ処理
    while (i < s.length) {
      // 1バイト文字の場合
      if ((s[i] & 0x80) == 0) {
        os.write(s[i]);
        i = i + 1;
      } else {
        // 継続バイトの場合
        if ((s[i] & 0x40) == 0) {
          os.write(s[i]);
          i = i + 1;
        } else {
          // 2バイト文字の場合
          if ((s[i] & 0x20) == 0) {
            // The input must not end inside a sequence. The helpers read index + 1 and index + 2,
            // and past the end they throw ArrayIndexOutOfBoundsException.
            convert2ByteCharCp932ToEuc(s, i, os);
            i = i + 2;
          } else {
            // 3バイト文字の場合
            convert3ByteCharCp932ToEuc(s, i, os);
            i = i + 3;
          }
        }
      }
    }
    // byte配列に変換
    return os.toByteArray();
  }

  /**
   * EUCからCp932への変換<br>
   * UTF-8のバイト列を対象とし、変換結果は新しい配列で返す。
   *
   * @param  s byte[]
   * @return byte[]
   */
  public static byte[] EUCtoCp932(byte[] s) {
    // 出力ストリームを準備
    ByteArrayOutputStream os = new ByteArrayOutputStream(s.length);
    // This uses the same byte classification as the byte Cp932toEUC. Here a two-byte sequence may
    // grow to three, and the stream grows past its initial capacity of s.length as needed.
    int i = 0; // ループカウンタ
    // 1文字ずつ処理
    while (i < s.length) {
      // 1バイト文字の場合
      if ((s[i] & 0x80) == 0) {
        os.write(s[i]);
        i = i + 1;
      } else {
        // 継続バイトの場合
        if ((s[i] & 0x40) == 0) {
          os.write(s[i]);
          i = i + 1;
        } else {
          // 2バイト文字の場合
          if ((s[i] & 0x20) == 0) {
            convert2ByteCharEucToCp932(s, i, os);
            i = i + 2;
          } else {
            // 3バイト文字の場合
            convert3ByteCharEucToCp932(s, i, os);
            i = i + 3;
          }
        }
      }
    }
    // byte配列に変換
    return os.toByteArray();
  }

  /**
   * Cp932からEUCへの２バイト文字の変換
   *
   * @param s byte[]
   * @param index int
   * @param os ByteArrayOutputStream
   */
  private static void convert2ByteCharCp932ToEuc(byte[] s, int index, ByteArrayOutputStream os) {
    // Two-byte sequences have no Cp932-to-EUC pair and are copied verbatim.
    os.write(s[index]);
    os.write(s[index + 1]);
  }

  /**
   * Cp932からEUCへの３バイト文字の変換
   *
   * @param s byte[]
   * @param index int
   * @param os ByteArrayOutputStream
   */
  private static void convert3ByteCharCp932ToEuc(byte[] s, int index, ByteArrayOutputStream os) {
    // 特殊文字のCP932→EUC変換 ( 3バイト文字 )
    if (s[index] == (byte)0xef && s[index + 1] == (byte)0xbd && s[index + 2] == (byte)0x9e) {
      // ウェーブダッシュ
      os.write((byte)0xe3);
      os.write((byte)0x80);
      os.write((byte)0x9c);
    } else if (s[index] == (byte)0xe2 && s[index + 1] == (byte)0x88 && s[index + 2] == (byte)0xa5) {
      // 平行記号
      os.write((byte)0xe2);
      os.write((byte)0x80);
      os.write((byte)0x96);
    } else if (s[index] == (byte)0xef && s[index + 1] == (byte)0xbc && s[index + 2] == (byte)0x8d) {
      // マイナス符号
      os.write((byte)0xe2);
      os.write((byte)0x88);
      os.write((byte)0x92);
    } else if (s[index] == (byte)0xef && s[index + 1] == (byte)0xbf && s[index + 2] == (byte)0xa0) {
      // These three branches shrink a three-byte sequence to two, so the output can be shorter
      // than the input. convert2ByteCharEucToCp932 turns them back into three.
      os.write((byte)0xc2);
      os.write((byte)0xa2);
    } else if (s[index] == (byte)0xef && s[index + 1] == (byte)0xbf && s[index + 2] == (byte)0xa1) {
      os.write((byte)0xc2);
      os.write((byte)0xa3);
    } else if (s[index] == (byte)0xef && s[index + 1] == (byte)0xbf && s[index + 2] == (byte)0xa2) {
      os.write((byte)0xc2);
      os.write((byte)0xac);
    } else {
      // Any other three-byte sequence is copied unchanged, as are the first three bytes of a
      // four-byte one.
      os.write(s[index]);
      os.write(s[index + 1]);
      os.write(s[index + 2]);
    }
  }

  /**
   * EUCからCp932への２バイト文字の変換
   *
   * @param s byte[]
   * @param index int
   * @param os ByteArrayOutputStream
   */
  private static void convert2ByteCharEucToCp932(byte[] s, int index, ByteArrayOutputStream os) {
    // 特殊文字のEUC→CP932変換 ( 2バイト文字 )
    if (s[index] == (byte)0xc2 && s[index + 1] == (byte)0xa2) {
      // ByteArrayOutputStream.write(int) keeps only the low eight bits, so the negative values
      // from the (byte) casts still emit the intended byte.
      os.write((byte)0xef);
      os.write((byte)0xbf);
      os.write((byte)0xa0);
    } else if (s[index] == (byte)0xc2 && s[index + 1] == (byte)0xa3) {
      os.write((byte)0xef);
      os.write((byte)0xbf);
      os.write((byte)0xa1);
    } else if (s[index] == (byte)0xc2 && s[index + 1] == (byte)0xac) {
      os.write((byte)0xef);
      os.write((byte)0xbf);
      os.write((byte)0xa2);
    } else {
      os.write(s[index]);
      os.write(s[index + 1]);
    }
  }

  /**
   * EUCからCp932への３バイト文字の変換
   *
   * @param s byte[]
   * @param index int
   * @param os ByteArrayOutputStream
   */
  private static void convert3ByteCharEucToCp932(byte[] s, int index, ByteArrayOutputStream os) {
    // 特殊文字のEUC→CP932変換 ( 3バイト文字 )
    if (s[index] == (byte)0xe3 && s[index + 1] == (byte)0x80 && s[index + 2] == (byte)0x9c) {
      // ウェーブダッシュ
      os.write((byte)0xef);
      os.write((byte)0xbd);
      os.write((byte)0x9e);
    } else if (s[index] == (byte)0xe2 && s[index + 1] == (byte)0x80 && s[index + 2] == (byte)0x96) {
      // 平行記号
      os.write((byte)0xe2);
      os.write((byte)0x88);
      os.write((byte)0xa5);
    } else if (s[index] == (byte)0xe2 && s[index + 1] == (byte)0x88 && s[index + 2] == (byte)0x92) {
      // マイナス符号
      os.write((byte)0xef);
      os.write((byte)0xbc);
      os.write((byte)0x8d);
    } else {
      // The three branches above reverse those of convert3ByteCharCp932ToEuc byte for byte.
      // Anything else is copied unchanged.
      os.write(s[index]);
      os.write(s[index + 1]);
      os.write(s[index + 2]);
    }
  }

  /**
   * バイト配列を16進数で標準出力に出力する
   *
   * @param b byte[]
   */
  public static void debug(byte[] b) {
    for (int i = 0; i < b.length; i++) {
      // Integer.toHexString sign-extends the byte, so 0xEF prints as ffffffef, and 0x0A prints as
      // a with no leading zero.
      System.out.print(Integer.toHexString(b[i]) + " ");
    }
    System.out.println("");
  }

  public static void main(String[] args) {
    try {
      // The test string mixes ASCII, other characters and the seven Cp932-side symbols, so each
      // output line shows which characters change.
      String s = "ABCDE\u3042\u3044\u3046\uff5e\u2225\uff0d\uffe0\uffe1\uffe2\u534a\u89d2\u30ab\u30ca\uff71\uff72\uff73\uff74\uff75";

      System.out.println("Original String : " + s);
      System.out.println("String version");
      System.out.println("Cp932 -> EUC : " + Cp932.Cp932toEUC(s));
      System.out.println("Cp932 -> JIS : " + Cp932.Cp932toJIS(s));
      System.out.println("Cp932 -> EUC -> Cp932 : " + Cp932.EUCtoCp932(Cp932.Cp932toEUC(s)));
      System.out.println("Cp932 -> JIS -> Cp932 : " + Cp932.JIStoCp932(Cp932.Cp932toJIS(s)));
      System.out.println("String -> byte -> String");
      // Each line round-trips through a JDK charset. Characters that the charset cannot encode
      // come back as its replacement.
      System.out.println("EUC : " + new String(s.getBytes("euc-jp"), "euc-jp"));
      System.out.println("SHIFT_JIS : " + new String(s.getBytes("shift_jis"), "shift_jis"));
      System.out.println("UTF8 : " + new String(s.getBytes("utf-8"), "utf-8"));
      System.out.println("String -> byte -> convert(Cp932 -> EUC) -> String");
      // The byte converters expect UTF-8, so the string is encoded and decoded as UTF-8 around
      // them.
      System.out.println(new String(Cp932.Cp932toEUC(s.getBytes("utf-8")), "utf-8"));
      System.out.println("String -> byte -> convert(EUC -> Cp932) -> String");
      System.out.println(new String(Cp932.EUCtoCp932(s.getBytes("utf-8")), "utf-8"));
      File f = new File("Transfer.xml");
      FileInputStream in = new FileInputStream(f);
      byte[] b = new byte[(int)f.length()];
      in.read(b);
      in.close();
      int num = 10000;
      long start = System.currentTimeMillis();
      for (int i = 0; i < num; i++) {
        byte[] bout = Cp932toEUC(b);
        // Only the first of the runs is printed, which keeps console output out of the remaining
        // iterations.
        if (i == 0) {
          System.out.println(new String(bout, "utf-8"));
        }
      }
      long end = System.currentTimeMillis();
      long total = end - start;
      // This is the average in milliseconds per call. For example, a total of 2500 over 10000 runs
      // gives 0.25.
      double avg = total * 1.0 / num;
      System.out.println("Cp932toEUC:: total: " + total + ", avg: " + avg);

      // The same file is read again, so EUCtoCp932 is timed on the raw input rather than on
      // Cp932toEUC output.
      File f1 = new File("Transfer.xml");
      FileInputStream in1 = new FileInputStream(f1);
      byte[] b1 = new byte[(int)f1.length()];
      in1.read(b1);
      in1.close();
      int num1 = 10000;
      long start1 = System.currentTimeMillis();
      for (int i = 0; i < num1; i++) {
        byte[] bout = EUCtoCp932(b1);
        if (i == 0) {
          System.out.println(new String(bout, "utf-8"));
        }
      }
      long end1 = System.currentTimeMillis();
      long total1 = end1 - start1;
      double avg1 = total1 * 1.0 / num1;
      System.out.println("EUCtoCp932:: total: " + total1 + ", avg: " + avg1);

    }
    catch (Exception e) {
      e.printStackTrace();
    }

  }

}
