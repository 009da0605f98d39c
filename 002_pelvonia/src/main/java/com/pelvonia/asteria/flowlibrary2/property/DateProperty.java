package com.pelvonia.asteria.flowlibrary2.property;

import com.pelvonia.asteria.value.Value;

import java.util.Date;

/**
 * 日付型のプロパティ。
 */
public class DateProperty extends ValueProperty {

    /**
     * コンストラクタ。
     * <p>任意項目。可変項目。
     * @param name プロパティ名
     */
    public DateProperty(String name) {
        this(name, false, true, null);
    }
    /**
     * コンストラクタ。
     * <p>可変項目。
     * @param name プロパティ名
     * @param required 必須項目の場合<code>true</code>
     */
    public DateProperty(String name, boolean required) {
        this(name, required, true, null);
    }
    /**
     * コンストラクタ。
     * @param name プロパティ名
     * @param required 必須項目の場合<code>true</code>
     * @param mapable メタ値も入る場合<code>true</code>
     */
    public DateProperty(String name, boolean required, boolean mapable) {
        this(name, required, mapable, null);
    }
    /**
     * コンストラクタ。
     * @param name プロパティ名
     * @param required 必須項目の場合<code>true</code>
     * @param mapable メタ値も入る場合<code>true</code>
     * @param value デフォルト値
     */
    public DateProperty(String name,
            boolean required, boolean mapable, Date value) {

        // The property is registered with the string value type even though it holds a date.
        super(name, Value.TYPE_STRING, required, mapable);
        // A null default leaves the value unset.
        if (value != null) {
            _value.setValue(value);
        }
    }
    /**
     * Date値を取得する。マクロ型の場合、必要なら実行してからDate値を返す。
     * @return Date値
     */
    public Date dateValue() {
        return getValue().dateValue();
    }
    /**
     * Date値を設定する。
     * @param value Date値
     */
    public void setValue(Date value) {
        // Dropping the macro makes dateValue return this fixed date rather than a macro result.
        _macro = null;
        _value.setValue(value);
    }
}
