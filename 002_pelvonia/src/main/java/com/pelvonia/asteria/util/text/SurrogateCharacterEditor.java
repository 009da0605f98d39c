/*
 * Edits strings by counting positions and lengths in Unicode code points, so a surrogate pair is
 * handled as one character and never split. Each method turns its code point arguments into char
 * indices, either through convertPos or by an inline scan that steps over a high surrogate
 * followed by a low surrogate, and then cuts the string with substring. The class keeps no state,
 * and its package-private constructor means instances come from
 * UnicodeCharacterEditor.newInstance(Type.Surrogate).
 */
package com.pelvonia.asteria.util.text;

public class SurrogateCharacterEditor extends UnicodeCharacterEditor {

    SurrogateCharacterEditor() {
    }

    /**
     * A negative pos inserts at the start and a pos past the end appends, because convertPos
     * clamps it to 0 or to the char length.
     */
    @Override
    public String insert(String src, int pos, String str) {
        // サロゲートペアを考慮して、codePoint数を文字数に変換
        pos = convertPos(src, pos);

        // 指定位置の前後の文字列を分割してstrを間に挿入してつなげる
        StringBuilder buf = new StringBuilder(src.length() + str.length());
        buf
          .append(src.substring(0, pos))    // posの前の文字列(0番目からposに配置を入れる前なので、つまりposまで)
          .append(str)
          .append(src.substring(pos));      // posの後の文字列(posから最後まで)
        return buf.toString();
    }


    @Override
    public String delete(String src, int pos, int cnt) {
        int len = src.length();

        // サロゲートペアを考慮して、codePoint数を文字数に変換
        pos = convertPos(src, pos);

        // 指定位置の前後の文字列を連結して削除
        StringBuilder buf = new StringBuilder(len);
        buf.append(src.substring(0, pos));  // posより前の文字列(削除位置より前)
        // If no more than cnt chars remain after pos, everything from pos on is dropped. Example:
        // "a𠀋bc", pos 1, cnt 1: the pair at chars 1 and 2 counts as one deletion, and at i = 3
        // "bc" is appended, giving "abc".
        if ((len - pos) > cnt) {
            int delCnt = 0;
            for (int i = pos; i < len; i++) {
                if (delCnt == cnt) {
                    buf.append(src.substring(i));   // 削除範囲を除いて
                    break;
                }
                char c = src.charAt(i);
                if (Character.isHighSurrogate(c)
                        && (i + 1) < len
                        && Character.isLowSurrogate(src.charAt(i + 1))) {
                    i++;    // サロゲートペアなので1つ飛ばす
                }
                delCnt++;
            }
        }
        return buf.toString();
    }

    @Override
    public String left(String src, int cnt, boolean pad) {
        // サロゲートペアを考慮して、codePoint数を文字数に変換
        int cnt2 = convertPos(src, cnt);

        // 指定のcodePoint数分、文字列から取得
        String ret = src.substring(0, cnt2);

        // 足りない場合は、半角スペースで埋めて返す
        if (pad) {
            // Padding compares code points, not chars: "𠀋a" with cnt 3 keeps the whole string,
            // which is 2 code points, and adds one space.
            int len = length(ret);   // サロゲートペアを考慮
            if (len < cnt) {
                int padCnt = cnt - len;
                StringBuilder buf = new StringBuilder(ret);
                for (int i = 0; i < padCnt; i++) {
                    buf.append(" ");
                }
                ret = buf.toString();
            }
        }
        return ret;
    }

    @Override
    public String mid(String src, int pos, int cnt) {
        // A pos equal to the code point count passes this check and returns an empty string, since
        // the scan then starts at the end.
        if (this.length(src) < pos) {
            // posがcodePoint数を越えていれば「空」を返す
            return "";
        }

        int len = src.length();

        // サロゲートペアを考慮して、codePoint数を文字数に変換
        int spos = this.convertPos(src, pos);   // サロゲートペアを考慮した実際の位置

        if (cnt < 0) {
            return src.substring(spos);
        }

        int cutCnt = 0;
        // epos is the char index just past the last code point taken, so cnt 0 yields an empty
        // string. Example: "a𠀋b", pos 1, cnt 1: spos is 1, the pair is consumed, epos becomes 3,
        // and the result is "𠀋".
        int epos = spos;
        for (int i = spos; i < len; i++) {
            if (cutCnt < cnt) {
                char c = src.charAt(i);
                if (Character.isHighSurrogate(c)
                        && (i + 1) < len
                        && Character.isLowSurrogate(src.charAt(i + 1))) {
                    i++;            // サロゲートペアなので1つ飛ばす
                }
                cutCnt++;
                epos = i + 1;       // サロゲートペアだと1つ飛ばすのでその分も加味して位置計算
            } else {
                break;
            }
        }
        return src.substring(spos, epos);
    }

    @Override
    public String right(String src, int cnt) {
        int pos = src.length();

        // 後ろからスキップ
        int cutCnt = 0;
        // Walks back from the last char, counting a low surrogate preceded by a high one as one
        // code point. pos ends at the start of the cnt-th code point from the end, so a cnt above
        // the count returns all of src and a cnt of 0 or less returns an empty string.
        for (int i = pos - 1; i >= 0; i--) {
            if (cutCnt < cnt) {
                char c = src.charAt(i);
                if (Character.isLowSurrogate(c)
                        && i > 0    // 後ろから指定に行くので、0以下であると判定しないように注意
                        && Character.isHighSurrogate(src.charAt(i - 1))) {
                    i--;            // サロゲートペアなので1つ前の文字をスキップ
                }
                cutCnt++;
                pos = i;
            } else {
                break;
            }
        }
        return src.substring(pos);
    }

    @Override
    public String truncate(String src, boolean startToEnd, int cnt) {
        // Both directions step over cnt code points the way mid and right do and keep the rest. A
        // cnt at or above the code point count leaves an empty string, and a cnt of 0 or less
        // leaves src unchanged.
        if (startToEnd) {
            int len = src.length();
            int pos = 0;
            int cutCnt = 0;
            for (int i = pos; i < len; i++) {
                if (cutCnt < cnt) {
                    char c = src.charAt(i);
                    if (Character.isHighSurrogate(c)
                            && (i + 1) < len
                            && Character.isLowSurrogate(src.charAt(i + 1))) {
                        i++;            // サロゲートペアなので1つ飛ばす
                    }
                    cutCnt++;
                    pos = i + 1;        // サロゲートペアだと1つ飛ばすのでその分も加味して位置計算
                } else {
                    break;
                }
            }
            return src.substring(pos);
        } else {
            int pos = src.length();
            int cutCnt = 0;
            for (int i = pos - 1; i >= 0; i--) {
                if (cutCnt < cnt) {
                    char c = src.charAt(i);
                    if (Character.isLowSurrogate(c)
                            && i > 0
                            && Character.isHighSurrogate(src.charAt(i - 1))) {
                        i--;            // サロゲートペアなので1つ前を対象にする
                    }
                    cutCnt++;
                    pos = i;
                } else {
                    break;
                }
            }
            return src.substring(0, pos);
        }
    }

    @Override
    public int length(String src) {
        return src.codePointCount(0, src.length());
    }


    // codePoint数で指定された位置を、サロゲートペアを考慮したchar単位の位置に変換する
    private int convertPos(String src, int pos) {

        int ret = 0;
        int len = src.length();
        if (pos >= len) {
            return len;
        }

        int cnt = pos;

        // Each pass consumes one code point and adds its char width to ret. Example: "a𠀋b" with
        // pos 2 adds 1 for 'a' and 2 for the pair, returning 3, the index of 'b'; a pos of 0 or
        // less returns 0.
        for (int i = 0; i < len; ) {
            if (cnt <= 0) {
                break;
            }

            ret++;  // 1文字分カウントアップ
            cnt--;  // 1文字分ダウンして、対象カウントと比較

            char c = src.charAt(i++);
            if (Character.isHighSurrogate(c)
                    && i < len
                    && Character.isLowSurrogate(src.charAt(i++))) {
                ret++;  // サロゲートペアなので+1する
            }
        }

        return ret;
    }

}
