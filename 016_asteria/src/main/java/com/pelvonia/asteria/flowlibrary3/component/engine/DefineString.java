package com.pelvonia.asteria.flowlibrary3.component.engine;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * <p>ページヘッダ・関わるの文字を置き換える</p>
 * <p>下記の文字を置き換えます。</p>
 * <p>&DATE ---> 日付(yyyy/MM/dd)</p>
 * <p>&TIME ---> 時刻(HH:mm)</p>
 * <p>&PAGE ---> 現ページ番号</p>
 * <p>&ALL  ---> 総ページ数</p>
 */
public class DefineString {

    public static final String DATE = "&DATE";
    public static final String TIME = "&TIME";
    public static final String PAGE = "&PAGE";
    public static final String ALL = "&ALL";

    /**
     * 指定文字列に&DATEなどの文字が存在し場合、対応の変化内容に置き換えする。
     * @param value String
     * @param allpage int
     * @param nowpage int
     * @return String
     */
    public static String checkAndChange(String value, int allpage, int nowpage) {

        // value must not be null, as the first replaceAll would throw NullPointerException. Each
        // token is replaced at every occurrence.
        String res = value;

        //日付の変化
        SimpleDateFormat formatterdate = new SimpleDateFormat("yyyy/MM/dd");
        String date = formatterdate.format(Calendar.getInstance().getTime());
        // replaceAll reads the token as a regular expression; none of these tokens holds a
        // metacharacter, so each matches literally.
        res = res.replaceAll(DATE, date);

        //時刻の変化
        SimpleDateFormat formattertime = new SimpleDateFormat("HH:mm");
        String time = formattertime.format(Calendar.getInstance().getTime());
        res = res.replaceAll(TIME, time);

        //現在のページ数の変化
        res = res.replaceAll(PAGE, String.valueOf(nowpage));

        //総ページ数の変化
        res = res.replaceAll(ALL, String.valueOf(allpage));

        return res;
    }
}
