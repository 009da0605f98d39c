package com.pelvonia.asteria.util.value;

/** 不変な値を名前で取得できることを表すインターフェース。 
 */
public interface NamedImmutableValueList {

	/** 値のインスタンスを取得する。
     * @param name namespace名 
     * @param key 名前
     * @return 不変な値のインスタンス。 
     */
    ImmutableValue getImmutableValue (String name, String key);

    /** 値のインスタンスを取得する。
     * @param name namespace名 
     * @param index インデックス(0 origin)
     * @return 不変な値のインスタンス。 
     */
    ImmutableValue getImmutableValue (String name, int index);

}
