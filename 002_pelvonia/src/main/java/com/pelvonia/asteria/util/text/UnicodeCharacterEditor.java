package com.pelvonia.asteria.util.text;

/**
 * ユニコードの文字を対象とした文字列の編集を行う処理を定義した抽象クラスです。<br>
 */
public abstract class UnicodeCharacterEditor {

    /**
     * 編集タイプ
     */
    public enum Type { IVS, Surrogate, Old }

    /**
     * インスタンス取得
     * <p>
     * IVSタイプのインスタンスを返します。
     * @return UnicodeCharacterEditor
     */
    public static UnicodeCharacterEditor newInstance() {
        return newInstance(Type.IVS);
    }

    /**
     * 編集タイプを指定し、インスタンスを取得します。<br>
     * 文字コード関係なく取得したい場合はTypeにOldを選択してください。
     * @param type 編集タイプ
     * @return UnicodeCharacterEditor
     */
    public static UnicodeCharacterEditor newInstance(Type type) {
        switch (type) {
            case IVS: return new IVSCharacterEditor();
            case Surrogate: return new SurrogateCharacterEditor();
            case Old: return new UnicodeCharacterEditorOld();
        }
        throw new IllegalArgumentException("Unexpected value: " + type);
    }

    /**
     * 指定位置に文字列を挿入します。<br>
     * @param src 元の文字列
     * @param pos 挿入する位置
     * @param str 挿入する文字列
     * @return 文字列の挿入を行った後の文字列
     */
    public abstract String insert(String src, int pos, String str);

    /**
     * 指定位置の文字列を削除します。<br>
     * @param src 元の文字列
     * @param pos 削除する開始位置
     * @param cnt 削除する文字列長
     * @return 文字列の削除を行った後の文字列
     */
    public abstract String delete(String src, int pos, int cnt);

    /**
     * 文字列の中から指定文字数分だけ左(先頭)から文字列を取得します。<br>
     * 指定文字数が文字列長を越えている場合、文字列長以上の文字は取得されません。<br>
     * 文字列長が指定文字数よりも短く、かつフラグが有効の場合、残りの文字数分、半角スペース を加えられます。
     * @param src 元の文字列
     * @param cnt 取得する文字数
     * @param pad　不足する場合の半角スペース処理(trueの場合は埋める)
     * @return 文字列を取得した後の文字列
     */
    public abstract String left(String src, int cnt, boolean pad);

    /**
    * 文字列の中から指定文字数分だけ中位置から文字列を取得します。<br>
    * 中位置の表現は以下とします。<br>
    * 最左を位置0とします。
    * つまり指定位置の文字数分だけスキップして文字取得します。<br>
    * 指定文字数よりも後方に文字列長がない場合は単にスキップだけになり、該当する文字列はありません。<br>
    * 指定文字数が文字列長を越えている場合は、指定文字位置以降の文字が取得されます。<br>
    * 指定文字数が負数の場合は指定位置以降の文字列が取得されます。
    * @param src 元の文字列
    * @param pos 取得開始位置
    * @param cnt 取得する文字数
    * @return 文字列を取得した後の文字列
    */
    public abstract String mid(String src, int pos, int cnt);

    /**
    * 文字列の中から指定文字数分だけ右(後方)から文字列を取得します。<br>
    * 横書き文字列の場合は右端からの位置ということになります。<br>
    * 縦書きの場合は下端から上方向へということになります。いずれにしても、文字列の終端側を起点に文字数分切り取ることになります。<br>
    * 指定文字数が文字列長を越えている場合、文字列長以上の文字は取得されません。
    * @param src 元の文字列
    * @param cnt 取得する文字数
    * @return 文字列を取得した後の文字列
    */
    public abstract String right(String src, int cnt);

    /**
     * 文字列を指定数分だけ切り取ります。<br>
     * 先頭から切り取る場合は、編集後の文字列位置は変わりません。
     * すなわち、切り取られた場合、位置も反映されます。
     * 指定文字数が文字列長を越えている場合、文字列は全て切り取られ「空白文字列」が返されます。<br>
     * 最後から切り取る場合は、以下の表現になります。最左の位置(先頭)を0とします。<br>
     * 最後の文字位置から、この指定文字数分だかスキップした文字位置をもった文字列です。<br>
     * 指定位置よりも後方の文字に該当するものはなく、該当文字列はありません。<br>
     * 指定文字数が文字列長を越えている場合は、文字列は全て切り取られ「空白文字列」が返されます。<br>
     * @param src 元の文字列
     * @param startToEnd trueなら先頭から、falseなら後方から
     * @param cnt 切り取る文字列長
     * @return 文字列を取得した後の文字列
     */
    public abstract String truncate(String src, boolean startToEnd, int cnt);

    /**
     * 文字列の文字数を取得します。<br>
     * ＜用途＞<br>
     *  縦書き・横書きは、「文字列」への左寄せ／右寄せなど編集を行う際に使用します。<br>
     * つまり、指定した文字数（縦・横）に合わせて行うこととします。<br>
     * （経由Libで文字列長として「文字」単位の長さが取れないため）<br>
     * つまり、本メソッドでは、文字列の長さを算出するわけではないことに注意。（文字列のバイト長ではありません）<br>
     * @param src 対象となる文字列
     * @return 文字数
     */
    public abstract int length(String src);
}
