package com.pelvonia.asteria.flowlibrary2.property;

import com.pelvonia.asteria.value.Value;

/**
 * ブーリアン型のプロパティ。
 */
public class BooleanProperty extends ValueProperty {

    /**
     * コンストラクタ。
     * <p>任意項目。可変項目。
     * @param name プロパティ名
     */
    public BooleanProperty(String name) {
        // Defaults: optional and mapable, with no default value set.
        super(name, Value.TYPE_BOOLEAN, false, true);
    }
    /**
     * コンストラクタ。
     * <p>可変項目。
     * @param name プロパティ名
     * @param required 必須項目の場合<code>true</code>
     */
    public BooleanProperty(String name, boolean required) {
        super(name, Value.TYPE_BOOLEAN, required, true);
    }
    /**
     * コンストラクタ。
     * @param name プロパティ名
     * @param required 必須項目の場合<code>true</code>
     * @param mapable メタ値も入る場合<code>true</code>
     */
    public BooleanProperty(String name, boolean required, boolean mapable) {
        super(name, Value.TYPE_BOOLEAN, required, mapable);
    }
    /**
     * コンストラクタ。
     * @param name プロパティ名
     * @param required 必須項目の場合<code>true</code>
     * @param mapable メタ値も入る場合<code>true</code>
     * @param value デフォルト値
     */
    public BooleanProperty(String name, boolean required, boolean mapable, boolean value) {
        super(name, Value.TYPE_BOOLEAN, required, mapable);
        // The given boolean becomes the initial value.
        _value.setValue(value);
    }
    /**
     * boolean値を取得する。マクロ型の場合、必要なら実行してからboolean値を返す。
     * @return boolean値
     */
    public boolean booleanValue() {
        return getValue().booleanValue();
    }
    /**
     * boolean値を設定する。
     * @param value boolean値
     */
    public void setValue(boolean value) {
        // Dropping the macro makes booleanValue return this fixed value rather than a macro
        // result.
        _macro = null;
        _value.setValue(value);
    }
}
