package com.pelvonia.asteria.util.csv;

import java.io.IOException;

// CSV 解析クラスのインタフェース
public interface CSVParser {

    // フィールドセパレータのデフォルト： カンマ
    public static final char DEFAULT_SEPARATOR = ',';

    // クォート記号のデフォルト：ダブルクォート
    public static final char DEFAULT_QUOTE = '"';

    // 改行コード： LF
    public static final String LINEFEED_LF = "\n";

    // 改行コード： CR+LF
    public static final String LINEFEED_CRLF = "\r\n";

    // 改行コード： CR
    public static final String LINEFEED_CR = "\r";

    // デフォルトの改行コード： LF
    public static final String DEFALUT_LINEFEED = LINEFEED_LF;

    // エスケープ設定： 2 重引用符
    public static final int ESCAPE_DUAL_QUOTE = 1;

    // エスケープ設定： バックスラッシュ
    public static final int ESCAPE_BACK_SLASH = 2;

    // 現在フィールドセパレータとして設定されている文字を返します。
    // @return フィールドセパレータ
    public char getFieldSeparator();

    // フィールドセパレータを設定します。<BR>
    // @param separator フィールドセパレータ
    public void setFieldSeparator(char separator);

    // クォート記号を取得します
    public char getQuote();

    // クォート記号を設定します
    public void setQuote(char quote);

    // コメント開始文字列を取得します
    public String getCommentStart();

    // コメント開始文字列を設定します
    public void setCommentStart(String start);

    // エスケープ文字列を設定します
    public void setEscapes(String from, String to);

    // 読み出し時にスキップする事前の行数を取得します
    public int getLinesToSkip();

    // 読み出し時ににスキップする事前の行数を設定します
    public void setLinesToSkip(int linesToSkip);

    // 読み出し時にデータ両端の半角スペースをトリミングするかどうかの設定を取得します。
    public boolean isTrim();

    // 読み出し時にデータ両端の半角スペースをトリミングするかどうかをを設定します。
    public void setTrim(boolean trim);

    // 改行コードを取得する
    // @return 改行
    public String getLinefeed();

    // 改行コードの設定
    // @param str 改行コード LINEFEED_LF(n),LINEFEED_CR(r)またはLINEFEED_CRLF(rn)の書式で設定する。
    public void setLinefeed(String str);

    // 現在設定されているエスケープモードを返します。
    // @return エスケープモード（ESCAPE_DUAL_QUOTE または ESCAPE_BACK_SLASH）
    public int getEscapeMode();

    // エスケープモードを設定します。
    // @param mode エスケープモード（ESCAPE_DUAL_QUOTE または ESCAPE_BACK_SLASH）
    public void setEscapeMode(int mode);

    // 次の行を読み取ります。ファイルの終わりに達した場合は null を返します。
    // @return 区切られたフィールドの配列
    // @throws IOException データの読み出しや変換に失敗した時送出されます。
    public String[] readNext() throws IOException;

    /* 現に読み取り中の行から取り出されたフィールドの配列を取得します。（廃止予定） <BR> 
     * @return 区切られたフィールドの配列 
     */
    /**
     * @deprecated use <A>readNext</A> instead
     */
    @Deprecated
    public String[] getLine();

    // このストリームを閉じます。
    // @throws IOException クローズに失敗した時送出されます。
    public void close() throws IOException;
}
