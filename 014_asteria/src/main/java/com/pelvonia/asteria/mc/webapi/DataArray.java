package com.pelvonia.asteria.mc.webapi;

import java.util.List;

/**
 * 配列型要素を扱うクラスの Interface。
 *
 * @param <T>  サブクラスの型指定
 */
public interface DataArray<T> {

    /**
     * 配列で格納しているデータリストを返します。
     * @return データの Java バリューリスト
     */
    public List<T> getList();

    /**
     * 与えられた値を要素として配列に追加します。
     * @param value 要素値
     */
    public void add(T value);

    /**
     * 与えられた値を要素として配列に追加します。
     * @param values 要素値
     */
    public void add(T[] values);

    /**
     * 配列に含まれる要素数を返します。
     * @return 要素数
     */
    public int size();

    /**
     * 与えられた配列内に値を含むかどうかを検査します。
     * @param value 値
     * @return 配列内に値を含む場合 true
     */
    public boolean contains(T value);

}
