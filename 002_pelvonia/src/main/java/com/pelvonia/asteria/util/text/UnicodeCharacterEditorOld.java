/*
 * Implements the editor operations by counting positions and lengths in UTF-16 char units, so a
 * surrogate pair counts as two characters; every method is plain substring arithmetic.
 */
package com.pelvonia.asteria.util.text;

public class UnicodeCharacterEditorOld extends UnicodeCharacterEditor {

    @Override
    public String insert(String src, int pos, String str) {
        StringBuilder buf = new StringBuilder(src.length() + str.length());
        buf
          .append(src.substring(0, pos))
          .append(str)
          .append(src.substring(pos));
        return buf.toString();
    }

    @Override
    public String delete(String src, int pos, int cnt) {
        StringBuilder buf = new StringBuilder(src.length());
        buf.append(src.substring(0, pos));
        // pos becomes the end of the deleted range; when it reaches the end of src, nothing after
        // the cut is kept.
        pos += cnt;
        if (pos < src.length()){
            // 位置がstringのlengthよりを小さい場合,文字列を追加する
            buf.append(src.substring(pos));
        }
        return buf.toString();
    }

    @Override
    public String left(String src, int cnt, boolean pad) {
        if(src.length() > cnt) {
            // ソースの長さが指定の長さより大きい時には、取得文字数の長さを取得する
            src = src.substring(0, cnt);
        } else if(src.length() < cnt) {
            // ソースの長さが指定の長さよりも小さいときは、半角スペースで追加する
            if(pad) {
                String strChar = " ";
                StringBuilder buf = new StringBuilder(src);

                int clen = strChar.length();
                // Spaces are added one at a time until the length reaches cnt, so "ab" with cnt 5
                // becomes "ab   ". Without pad, a short src is returned as it is.
                while( (buf.length() + clen) <= cnt ) {
                    buf.append(strChar);
                }
                src = buf.toString();
            }
        }
        return src;
    }

    @Override
    public String mid(String src, int pos, int cnt) {
        if(cnt == 0) {
            return "";
        }

        String str = "";
        // A pos past the end gives an empty string, and a range running past the end is clipped:
        // "abcde" with pos 3 and cnt 5 gives "de".
        if(cnt < 0 && pos > src.length()){
            str = "";
        }else if(cnt < 0){
            str = src.substring(pos);
        }else if(cnt != 0 && pos > src.length()){
            str = "";
        }else if( (pos + cnt) > src.length()){
            // 取得範囲が文字列の長さを越えているので、指定位置以降の文字列を返す
            str = src.substring(pos);
        }else{
            str = src.substring(pos, pos + cnt);
        }
        return str;
    }

    @Override
    public String right(String src, int cnt) {
        // Math.max clamps the start index, so a cnt larger than the length returns all of src.
        return src.substring(Math.max(0, src.length() - cnt));
    }

    @Override
    public String truncate(String src, boolean startToEnd, int cnt) {
        String str= src;
        if(cnt >= str.length()) {
            str = "";
        } else if(startToEnd) {
            str = str.substring(cnt);
        } else {
            str = str.substring(0, str.length() - cnt);
        }
        return str;
    }

    @Override
    public int length(String src) {
        return src.length();
    }
}
