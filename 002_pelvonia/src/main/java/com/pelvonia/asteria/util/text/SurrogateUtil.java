package com.pelvonia.asteria.util.text;

/**
 * <p>Title: SurrogateUtil.java</p>
 * <p>Description: サロゲートペア対応文字列ユーティリティ</p>
 */
public class SurrogateUtil {

  /**
   * 文字列の指定文字位置に文字列を挿入する。<br>
   *<BR>
   * 文字列中の文字位置を指定し、指定された文字列を挿入する。
   * <PRE>
   * （例） 文字列は、”ABCDEFG”なる変数strに対して、下記のように実行する。
   * （１） insert( str, 0, &quot;&quot; )   → 結果は、”ABCDEFG”
   * （２） insert( str, 4, &quot;12&quot; ) → 結果は、”ABCD12EFG”
   * （３） insert( str, 7, &quot;12&quot; ) → 結果は、”ABCDEFG12”
   * </PRE>
   * @param  src  String  文字列
   * @param  pos  int     挿入位置（基数０）
   * @param  str  String  挿入対象文字列
   * @return      String
   */
  public static String insert(String src, int pos, String str) {
    // pos counts code points and convertPos clamps it. A pos past the end appends, and a negative
    // pos inserts at the front.
    pos = convertPos(src, pos);
    StringBuilder buf = new StringBuilder(src.length() + str.length());
    buf.append(src.substring(0, pos)).append(str).append(src.substring(pos));
    return buf.toString();
  }

  /**
   * 文字列中の文字位置から指定された文字数分の文字列を削除する。<br>
   * <PRE>
   * （例） 文字列は、”ABCDEFG”なる変数str
   * （１） delete( str, 0, 1 )   → 結果は、”BCDEFG”
   * （２） delete( str, 0, 4 )   → 結果は、”EFG”
   * </PRE>
   * @param  src  String  文字列
   * @param  pos  int     削除開始位置（基数は０）
   * @param  cnt  int     削除文字数
   * @return      String
   */
  public static String delete(String src, int pos, int cnt) {
    int len = src.length();
    pos = convertPos(src, pos);
    StringBuilder buf = new StringBuilder(len);
    buf.append(src.substring(0, pos));
    // This compares remaining chars with a count of code points. When no more chars remain than
    // cnt, the whole tail is dropped without scanning. A negative cnt never equals delCnt, so
    // everything from pos on is removed, and a cnt of 0 keeps the full tail.
    if (len - pos > cnt) {
      int delCnt = 0;
      for (int i = pos; i < len; i++) {
        if (delCnt == cnt) {
          buf.append(src.substring(i));
          break;
        }

        char c = src.charAt(i);
        // A surrogate pair counts as one deleted character. An unpaired surrogate counts alone.
        if (Character.isHighSurrogate(c) && (i + 1) < len && Character.isLowSurrogate(src.charAt(i + 1))) {
          i++;
        }
        delCnt++;
      }
    }
    return buf.toString();
  }

  /**
   * 文字列中の指定された文字数分を左側から取り出す。<br>
   * 取り出した文字列の長さが指定したものより短い場合、半角スペースでパッディングする。<br>
   * <PRE>
   * （例）
   * （１） left( &quot;ABCDEFG&quot;, 2, false ) → 結果は、”AB”
   * （２） left( &quot;12&#65392;4&quot;, 4, true )     → 結果は、”12&#65392;4” （&#65392;は、半角カナ）
   * （３） left( &quot;1&#65392;3&quot;, 4, true )      → 結果は、”1&#65392;3 ” （&#65392;は、半角カナ）
   * </PRE>
   * @param  src      String  文字列
   * @param  cnt      int     取り出し文字数
   * @param  pad      boolean パッディング（true:スペース使う）
   * @return          String
   */
  public static String left(String src, int cnt, boolean pad) {
    // 文字数に変換
    int cnt2 = convertPos(src, cnt);

    // 該当部分取り出し
    String ret = src.substring(0, cnt2);

    // パッディングする場合
    if (pad) {
      // 文字数算出
      int len = length(ret);

      // パッディングが必要な場合
      if (len < cnt) {
        // パッディング数
        int padCnt = cnt - len;

        // パッディング
        StringBuilder buf = new StringBuilder(ret);
        // Padding is measured in code points, so a surrogate pair in ret stands in for one space.
        for (int i = 0; i < padCnt; i++) {
          buf.append(" ");
        }

        ret = buf.toString();
      }
    }
    return ret;
  }

  /**
   * 文字列中の文字位置より指定された文字数分の文字列を取り出す。<br>
   * 取り出し部がソース文字列をオーバーする場合、ソース文字列の最後までを返す。（例外は発生しない）<br>
   * 取り出し文字数を負数とすると、文字位置から最後まで取り出す。<br>
   *<BR>
   * <PRE>
   * （例）
   * （１） mid( &quot;ABCDEFG&quot;, 3, 2 ) → 戻り値は、”DE”
   * （２） mid( &quot;ABCDEFG&quot;, 3, -1 ) → 戻り値は、”DEFG”
   * （３） mid( &quot;ABCDEFG&quot;, 6, 3 ) → 戻り値は、”G”
   * （４） mid( &quot;ABCDEFG&quot;, 9, 3 ) → 戻り値は、””
   * </PRE>
   * @param  src  String  文字列
   * @param  pos  int     取り出し開始位置（基数は０）
   * @param  cnt  int     取り出し文字数
   * @return      String
   */
  public static String mid(String src, int pos, int cnt) {
    // pos is compared in code points. When pos equals the length, the code falls through and
    // returns an empty string, and a negative pos starts at index 0.
    if (length(src) < pos) {
      return "";
    }

    int len = src.length(); // ソース長
    int spos = convertPos(src, pos);
    // 最後まで取り出す場合
    if (cnt < 0) {
      return src.substring(spos);

    } else {
      // 終了位置
      int cutCnt = 0; // 切り出した文字数
      int epos = spos; // 終了位置
      int i = spos; // カーソル位置

      while (i < len && cutCnt < cnt) {
        char c = src.charAt(i);
        if (Character.isHighSurrogate(c) && (i + 1) < len && Character.isLowSurrogate(src.charAt(i + 1))) {
          i++;
        }
        cutCnt++;
        // epos lands after the low surrogate, so a pair is never split.
        epos = i + 1;
        i++;
      }

      // 文字列生成
      return src.substring(spos, epos);
    }
  }

  /**
   * 文字列中の指定された文字数分を右側から取り出す。
   *<PRE>
   * （例）
   *（１）      right( &quot;ABCDEFG&quot;, 2 )   →    結果は、”FG”
   *</PRE>
   * @param  src  String  文字列
   * @param  cnt  int     取り出し文字数
   * @return      String
   */
  public static String right(String src, int cnt) {
    int pos = src.length(); // 終了位置
    int cutCnt = 0; // 切り出した文字数
    // The scan runs backwards. A cnt of zero or less returns an empty string, and a cnt beyond the
    // length returns all of src.
    for (int i = pos - 1; i >= 0 && cutCnt < cnt; i--) {
      char c = src.charAt(i);
      // Stepping back over the high surrogate keeps pos at the start of the pair.
      if (Character.isLowSurrogate(c) && i > 0 && Character.isHighSurrogate(src.charAt(i - 1))) {
        i--;
      }
      cutCnt++;
      pos = i;

    }
    return src.substring(pos);
  }

  /**
   * 文字列中の指定された文字数分を開始位置側から切り捨てる<br>
   * または、終了位置側から切り捨てる。
   * <PRE>
   * （例）      truncate( &quot;ABCDEFG&quot;, true, 2 )  →   結果は、&quot;CDEFG&quot;
   *        truncate( &quot;ABCDEFG&quot;, false, 2 ) →   結果は、&quot;ABCDE&quot;
   * </PRE>
   * @param  src          String  文字列
   * @param  startToEnd   boolean 切り捨て方向（true:開始位置側から　false:終了位置側から）
   * @param  cnt          int     切り捨て文字数
   * @return              String
   */
  public static String truncate(String src, boolean startToEnd, int cnt) {
    // 開始位置から
    if (startToEnd) {
      int len = src.length();
      int pos = 0; // 終了位置
      int cutCnt = 0; // 切り捨てた文字数
      int i = pos; // カーソル位置

      // cnt counts code points. A cnt beyond the length leaves an empty string, and zero or less
      // leaves src unchanged.
      while (i < len && cutCnt < cnt) {
        char c = src.charAt(i);
        if (Character.isHighSurrogate(c) && (i + 1) < len && Character.isLowSurrogate(src.charAt(i + 1))) {
          i++;
        }
        cutCnt++;
        pos = i + 1;
        i++;
      }

      // 文字列生成
      return src.substring(pos);
    } else {
      // 終了位置
      int pos = src.length(); // 終了位置
      int cutCnt = 0; // 切り捨てた文字数
      int i = pos - 1; // カーソル位置（終了位置）

      while (i >= 0 && cutCnt < cnt) {
        char c = src.charAt(i);
        if (Character.isLowSurrogate(c) && i > 0 && Character.isHighSurrogate(src.charAt(i - 1))) {
          i--;
        }
        cutCnt++;
        pos = i;
        i--;
      }

      // 文字列生成
      return src.substring(0, pos);
    }
  }

  /**
   * 文字列の長さ（コードポイント数）を返す
   * @param  src String
   * @return     int
   */
  public static int length(String src) {
    // An unpaired surrogate counts as one code point.
    return src.codePointCount(0, src.length());
  }

  // コードポイント単位の位置をchar単位のインデックスに変換する
  private static int convertPos(String src, int pos) {
    // This walks pos code points from the start and returns the char index reached, with a
    // surrogate pair adding 2. For example, for A, a pair, then B, a pos of 2 gives 3. A pos of
    // zero or less gives 0, and a pos past the last code point gives src.length().
    int ret = 0;
    int len = src.length();
    if (pos >= len) {
      return len;
    }
    int cnt = pos;
    for (int i = 0; i < len;) {

      if (cnt <= 0) {
        break;
      }
      ret++;
      cnt--;

      char c = src.charAt(i++);

      if (Character.isHighSurrogate(c) && i < len) {
        if (Character.isLowSurrogate(src.charAt(i++))) {
          ret++;
        }
      }
    }

    return ret;
  }
}
