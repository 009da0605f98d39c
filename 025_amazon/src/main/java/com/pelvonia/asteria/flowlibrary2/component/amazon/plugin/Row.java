/*
 * Holds one record as an array of strings, as filled by Sender from the D elements of a Row
 * element. The array is kept and returned as given, not copied.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.plugin;

/**
 * １行を表します。
 * 
 */
public class Row {
    private String[] _data;

    /**
     * コンストラクタ
     * 
     * @param s 行の内容
     */
    public Row(String[] s) {
        _data = s;
    }

    public Row() {
        // An empty row has size 0, so first and last throw until setData supplies values.
        _data = new String[0];
    }

    public void setData(String[] d) {
        _data = d;
    }

    /**
     * データサイズを取得します。
     * 
     * @return データサイズ
     */
    public int size() {
        return _data.length;
    }

    /**
     * 1番目のデータを取得します。
     * 
     * @return 1番目のデータ
     */
    public String first() {
        return _data[0];
    }

    /**
     * 最後のデータを取得します。
     * 
     * @return 最後のデータ
     */
    public String last() {
        return _data[_data.length - 1];
    }

    /**
     * 指定された位置のデータを取得します。
     * 
     * @param idx 位置（指定された位置が大きい場合は<code>null</code>（ヌル）を返します。）
     * @return データ
     */
    public String get(int idx) {
        // An index past the end gives null, but a negative index still throws.
        return (idx >= _data.length) ? null : _data[idx];
    }

    /**
     * 行の全データを取得します。
     * 
     * @return 行の全データ
     */
    public String[] getData() {
        return _data;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        // Prints "null" for a null array; otherwise the fields are joined with commas, e.g. {a, b}
        // gives a,b.
        if (_data == null)
            s.append("null");
        else {
            boolean first = true;
            for (String d : _data) {
                if (!first)
                    s.append(',');
                s.append(d);
                first = false;
            }
        }
        return s.toString();
    }

}
