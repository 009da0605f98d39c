package com.pelvonia.asteria.flowlibrary2.component.kintone;

import com.cybozu.kintone.database.FieldType;

/**
 * KintoneFieldsカテゴリプロパティのフィールド定義
 */
public class CategoryField {
    /** フィールド名 */
    private String _name;
    /** フィールド型 */
    private FieldType _fieldType;
    /** キーフィールドか */
    private boolean _isKey;

    /**
     * コンストラクタ。
     * @param name フィールド名
     * @param fieldType フィールド型
     * @param isKey キーフィールドか
     */
    public CategoryField(String name, FieldType fieldType, boolean isKey) {
        // Values are assigned only here and there are no setters, so instances never change and
        // can be shared between copies of FieldsCategoryProperty.
        _name = name;
        _fieldType = fieldType;
        _isKey = isKey;
    }

    /**
     * フィールド名を返却する
     * @return フィールド名
     */
    public String getName() {
        return _name;
    }

    /**
     * フィールド型を返却する
     * @return フィールド型
     */
    public FieldType getFieldType() {
        return _fieldType;
    }

    /**
     * キーフィールドかを返却する
     * @return trueの場合、キーフィールド
     */
    public boolean isKey() {
        return _isKey;
    }
}
