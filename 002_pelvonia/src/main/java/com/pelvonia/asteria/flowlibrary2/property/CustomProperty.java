package com.pelvonia.asteria.flowlibrary2.property;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;

/**
 * 使用者定義型。
 */
public class CustomProperty implements Property, Cloneable {

    /**
     * プロパティ名。
     */
    private String _name;
    /**
     * プロパティタイプ。
     */
    private PropertyType _type;
    /**
     * コンストラクタ。
     * @param propName プロパティ名
     * @param typeName 使用者定義型名
     */
    public CustomProperty(String propName, String typeName) {
        _name = propName;
        // Each instance builds its own PropertyType from the type name.
        _type = new PropertyType(typeName);
    }
    /**
     * 自身の名前を返す。
     * @return プロパティ名
     */
    public String getName() {
        return _name;
    }
    /**
     * プロパティタイプを返す。
     * @return プロパティタイプ
     */
    public PropertyType getType() {
        return _type;
    }
    /**
     * 必須項目かどうかを返す。
     * @return 必須項目の場合<code>true</code>
     */
    public boolean isRequired() {
        return false;
    }
    /**
     * メタ値も入るかどうかを返す。
     * @return メタ値も入る場合<code>true</code>
     */
    public boolean isMapable() {
        return false;
    }
    /**
     * 文字列に変換する。
     * @return プロパティ名
     */
    public String toString() {
        return _name;
    }
    /**
     * null値かどうかをチェックする。
     * @return <code>null</code>値の場合は<code>true</code>
     */
    public boolean isNull() {
        // This never reports null, because the property holds no value.
        return false;
    }
    /**
     * 複製を作成する。
     */
    public Object clone() {
        try {
            // This is a shallow copy, so _type is shared between the copies.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException();
        }
    }
    /**
     * 同じ型同じ名前の値をコピーする。
     */
    public void assign(Property prop) {
        // この型はコピーできる型ではない
    }
    /**
     * 初期化処理をする。
     * @param context 実行コンテキスト
     */
    public void init(ExecuteContext context) {
        // 何もしない。
    }
}
